/* Stand-in for the library org.calnevan.jbidibc, which can't be had; see README.md. */
package org.calnevan.jbidibc.messages.message.netbidib;

/**
 * The link data of one partner.
 */
public class NetCalnevanLinkData {

    public enum PartnerType {
        LOCAL_CLIENT, REMOTE
    }

    public enum PairingStatus {
        UNKNOWN, UNPAIRED, PAIRED
    }

    public enum LogonStatus {
        LOGGED_OFF, LOGGED_ON
    }

    private final PartnerType partnerType;

    private String requestorName;

    private byte[] uniqueId;

    private volatile PairingStatus pairingStatus = PairingStatus.UNKNOWN;

    private volatile LogonStatus logonStatus = LogonStatus.LOGGED_OFF;

    public NetCalnevanLinkData(final PartnerType partnerType) {
        this.partnerType = partnerType;
    }

    public String getRequestorName() {
        return requestorName;
    }

    public void setRequestorName(final String requestorName) {
        this.requestorName = requestorName;
    }

    public byte[] getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(final byte[] uniqueId) {
        this.uniqueId = uniqueId;
    }

    public PairingStatus getPairingStatus() {
        return pairingStatus;
    }

    public void setPairingStatus(final PairingStatus pairingStatus) {
        this.pairingStatus = pairingStatus;
    }

    public LogonStatus getLogonStatus() {
        return logonStatus;
    }

    public void setLogonStatus(final LogonStatus logonStatus) {
        this.logonStatus = logonStatus;
    }

    @Override
    public String toString() {
        return partnerType + " " + requestorName + ", pairing: " + pairingStatus + ", logon: " + logonStatus;
    }
}
