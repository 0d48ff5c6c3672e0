/*
 * Values for the type argument of GenerateCodes, sent to the server as its Type field.
 */
package nl.brarivan.lib.model;

/**
 * The kinds of code that ServerManager.GenerateCodes asks for.
 */
public class MobileBarcodeCodeRequest {
	public static final int QR_CODE = 1;
	public static final int SHORT_CODE = 2;
	public static final int OFFLINE_QR_CODE = 3;
}
