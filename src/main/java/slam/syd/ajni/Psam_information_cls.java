package slam.syd.ajni;

/**
 * What the reader reports of its SAM after authentication.
 */
public class Psam_information_cls {
	/** the SAM's serial number */
	public byte[] serial = new byte[8];
	/** the terminal number the SAM is issued to */
	public byte[] terminal = new byte[6];
}
