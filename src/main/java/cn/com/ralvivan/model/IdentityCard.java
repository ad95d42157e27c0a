package cn.com.ralvivan.model;

/**
 * An ID card as the decode server returns it, in text: the message object of a 30000003 read
 * result. Dates are yyyyMMdd; endDate may be "长期" for a card without end.
 */
public class IdentityCard {
	public String name;
	public String sex;
	public String ehtnic;
	public String birthday;
	public String address;
	public String number;
	public String signedBy;
	public String startDate;
	public String endDate;
	public String DN;
	public String SAMID;
}
