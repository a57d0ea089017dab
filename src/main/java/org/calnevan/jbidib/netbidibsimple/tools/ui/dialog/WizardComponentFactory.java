/*
 * Creates Swing text fields that stay bound to JGoodies value models, by passing each call
 * straight on to BasicComponentFactory.
 */
package org.calnevan.jbidib.netbidibsimple.tools.ui.dialog;

import com.jgoodies.binding.adapter.BasicComponentFactory;
import com.jgoodies.binding.value.ValueModel;

import javax.swing.JTextField;

public final class WizardComponentFactory {

    private WizardComponentFactory() {
    }

    /**
     * @return a text field bound to the value model
     */
    public static JTextField createTextField(final ValueModel valueModel) {
        return BasicComponentFactory.createTextField(valueModel);
    }
}
