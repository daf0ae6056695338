// Stand-in for BGA QRCode's cn.bingoogolapple.qrcode.core.BarcodeType (not served): which codes
// the scanner looks for.
package cn.bingoogolapple.qrcode.core;

public enum BarcodeType {
    ALL,
    ONE_DIMENSION
}
