package scan.idcard.reg;

/**
 * The fields the OCR engine reads off an ID-card photo. A field it did not find stays empty.
 */
public class Bizcard {
	// 引擎给出的字段标签，次序同 fields
	static final String[] LABELS = { "姓名", "身份证号", "性别", "民族", "出生", "住址", "签发机关", "有效期" };

	final String[] fields = { "", "", "", "", "", "", "", "" };

	public String getName() {
		return fields[0];
	}

	public String getIdNumber() {
		return fields[1];
	}

	public String getSex() {
		return fields[2];
	}

	public String getNation() {
		return fields[3];
	}

	public String getBirthday() {
		return fields[4];
	}

	public String getAddress() {
		return fields[5];
	}

	public String getIssueAuthority() {
		return fields[6];
	}

	public String getValidPeriod() {
		return fields[7];
	}
}
