/*
 * Holds a Bluetooth device's name and MAC address; both start null, and the setters store any
 * value unchecked.
 */
package mx.com.evvelor.blueadquira;

public class BlueToothDevice {

    private String devicename;
    private String devicemac;

    public String getDevicename() {
        return devicename;
    }

    public void setDevicename(String devicename) {
        this.devicename = devicename;
    }

    public String getDevicemac() {
        return devicemac;
    }

    public void setDevicemac(String devicemac) {
        this.devicemac = devicemac;
    }
}
