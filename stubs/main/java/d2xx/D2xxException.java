// Stand-in for the exception class of the FTDI D2xx library, which no package registry serves.
// Written only from its caller (LtmService catches it around readVersion(), which declares
// nothing), so it is unchecked.
package d2xx;

public class D2xxException extends RuntimeException {
}
