// Stand-in for the PL2303 device-id table of a USB serial driver library that no package registry
// serves. Written only from its caller (LtmService.connectUsbDevice, which looks keys up with
// Arrays.binarySearch): a sorted table of SysFileReader.key(vendor, product) values. It is left
// empty, so every device takes the CDC-ACM fallback; it must never list vendor 2723.
package deviceids;

public class Pl2303Ids {
    public static final long[] KEYS = {};
}
