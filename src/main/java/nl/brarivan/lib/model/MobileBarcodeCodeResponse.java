/*
 * Immutable holder that ServerManager.GenerateCodes builds from the reply; code is null when the
 * reply has no Code field.
 */
package nl.brarivan.lib.model;

/**
 * The server's answer to GenerateCodes: a status and, with status 1, the code. For an offline QR
 * code the code is a comma-separated batch of sequence numbers.
 */
public class MobileBarcodeCodeResponse {
	private int status;
	private String code;

	public MobileBarcodeCodeResponse(int status, String code) {
		this.status = status;
		this.code = code;
	}

	public int getStatus() {
		return status;
	}

	public String getCode() {
		return code;
	}
}
