// Stand-in for the vendor/product id pair of the FTDI D2xx library, which no package registry
// serves. Written only from its callers (DeviceController, d_2): a value object.
package z0;

public class i_2 {
    private final int vendorId;
    private final int productId;

    public i_2(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof i_2 && ((i_2) o).vendorId == vendorId && ((i_2) o).productId == productId;
    }

    @Override
    public int hashCode() {
        return vendorId * 65536 + productId;
    }
}
