// Stand-in for the vendor/product id pair of the FTDI D2xx library, which no package registry
// serves. Written only from its callers (DeviceController, D2xxManager): a value object.
package d2xx;

public class VidPid {
    private final int vendorId;
    private final int productId;

    public VidPid(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VidPid && ((VidPid) o).vendorId == vendorId && ((VidPid) o).productId == productId;
    }

    @Override
    public int hashCode() {
        return vendorId * 65536 + productId;
    }
}
