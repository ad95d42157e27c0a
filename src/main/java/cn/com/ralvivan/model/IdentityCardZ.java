package cn.com.ralvivan.model;

/**
 * The card a reader keeps after a read: the text fields, birth as yyyyMMdd, period as
 * "start-end", and the photo (avatar) as image bytes.
 */
public class IdentityCardZ {
	public String name;
	public String sex;
	public String ethnicity;
	public String birth;
	public String address;
	public String cardNo;
	public String authority;
	public String period;
	public String dn;
	public String SAMID;
	public byte[] avatar;
}
