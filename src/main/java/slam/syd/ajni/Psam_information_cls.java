package slam.syd.ajni;

/**
 * What the reader reports of its SAM after authentication; no caller reads a member of it.
 */
public class Psam_information_cls {
}
