package slam.syd.ajni;

/**
 * ID card fields as the terminal driver and IdCardDecoder fill them: text fields are
 * NUL-terminated byte arrays, sex is 1 (male) or 2 (female), nation is the card's nation code.
 */
public class IDCardInfo {
	public byte[] name = new byte[64];
	public int sex;
	public int nation;
	public byte[] birthdate = new byte[16];
	public byte[] address = new byte[128];
	public byte[] id_number = new byte[40];
	public byte[] organize = new byte[64];
	public byte[] valid_period = new byte[40];
}
