/*
 * Serializable record of a person's directory entry: identity, personal and work contact fields,
 * ordering numbers, and hierarchy fields such as level and the direct-report flag. Each
 * constructor fills a different subset of fields and leaves the rest null or zero. Every
 * constructor that takes a sex code turns it into a display word, so getSex returns that word, not
 * the code. Many fields, among them usercode, sex, phone, email, level and count, have getters but
 * no setters, so only the constructors can fill them.
 */
package com.gardevik.gmpp.bean;

import java.io.Serializable;

public class Employee implements Serializable {
    private String userid;
    private String username;
    private String depid; // 部门编号
    private String sex;     // 用户性别
    private String phone;
    private String fax;
    private String adress;
    private String postcode;
    private String email;
    private String mainpage;
    private String usersignature;

    
    private String companyname;
    private String departmentname;
    private String post;
    private String title;
    private String workaddress;
    private String workphone;
    private String workfax;
    private String subnumber;
    private String workemail;
    private String mobilePhone;

    private String usercode;
    private String other;

    /**
     * order and suborder are plain numbers set by callers; this class neither checks them nor
     * sorts by them.
     */
    private int order;
    private int suborder; // 在其父节点下的顺序
    private int orgid;
    
    private String platfromid;
    private String level;
    /**
     * Held as a String, not a boolean, and the class places no rule on its values.
     */
    private String isDirectUnder;    // 是否为直接下属
    private int count;

    public int getOrder() {
		return order;
	}

    public int getOrgid() {
		return orgid;
	}

	public void setOrgid(int orgid) {
		this.orgid = orgid;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getSuborder() {
        return suborder;
    }

    public void setSuborder(int suborder) {
        this.suborder = suborder;
    }

    public void setCompanyname(String companyname) {
        this.companyname = companyname;
    }

    public void setDepartmentname(String departmentname) {
        this.departmentname = departmentname;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setWorkaddress(String workaddress) {
        this.workaddress = workaddress;
    }

    public void setWorkphone(String workphone) {
        this.workphone = workphone;
    }

    public void setWorkfax(String workfax) {
        this.workfax = workfax;
    }

    public void setSubnumber(String subnumber) {
        this.subnumber = subnumber;
    }

    public void setWorkemail(String workemail) {
        this.workemail = workemail;
    }

    /**
     * Contact-only constructor: sets the mobile, work phone and work email, leaves every other
     * String null and leaves order, suborder, orgid and count at zero.
     */
    public Employee(String mobilePhone, String workphone, String workemail) {
        this.mobilePhone = mobilePhone;
        this.workphone = workphone;
        this.workemail = workemail;
    }

    // 构造函数，生成用户对象

    public Employee(String userid, String username, String sex, String usersignature,
                    String level, int count) {
        // This form takes count but not platfromid, which stays null.
        this.userid = userid;
        this.username = username;
        // Any value other than the string "0", including null, maps to 女: sex "0" gives 男, while
        // "1" or null gives 女.
        this.sex = ("0".equals(sex) ? "男" : "女");
        this.usersignature = usersignature;
        this.level = level;
        this.count = count;
    }

    /**
     * Same as the count constructor, except that it takes platfromid and leaves count at zero.
     */
    public Employee(String userid, String username, String sex, String usersignature, String platfromid, String level) {
        this.userid = userid;
        this.username = username;
        this.sex = ("0".equals(sex) ? "男" : "女");
        this.usersignature = usersignature;
        this.platfromid = platfromid;
        this.level = level;
    }

    /**
     * Joins the two constructors above by setting both platfromid and count.
     */
    public Employee(String userid, String username, String sex, String usersignature,String platfromid,String level, int count) {
        this.userid = userid;
        this.username = username;
        this.sex = ("0".equals(sex) ? "男" : "女");
        this.usersignature = usersignature;
        this.platfromid = platfromid;
        this.level = level;
        this.count = count;
    }

	/**
	 * Every field starts null or zero, and callers fill values through the setters.
	 */
	public Employee() {
	}

	

	/**
	 * Full-profile constructor: sets personal and work contact fields but not depid, order,
	 * suborder, orgid, platfromid, level, isDirectUnder or count, which keep their defaults.
	 * Parameter order differs from field order, with usercode third before sex, and because every
	 * parameter is a String, the compiler does not catch swapped arguments.
	 */
	public Employee(String userid, String username, String usercode, String sex,
            String phone, String mobilePhone, String fax, String adress,
            String postcode, String email, String mainpage,
            String usersignature, String other, String companyname, String departmentname,
            String post, String title, String workaddress, String workphone, 
            String workfax, String subnumber, String workemail) {
		super();
		this.userid = userid;
		this.username = username;

		this.usercode = usercode;
		this.sex = ("0".equals(sex) ? "男" : "女"); // "0" 为男，其余为女
		this.phone = phone;
		this.mobilePhone = mobilePhone;
		this.fax = fax;
		this.adress = adress;
		this.postcode = postcode;
		this.email = email;
		this.mainpage = mainpage;
		this.usersignature = usersignature;
		this.other = other;
		
		this.companyname = companyname;
		this.departmentname = departmentname;
		this.post = post;
		
		this.title = title;
		this.workaddress = workaddress;
		this.workphone = workphone;
		this.workfax = workfax;
		this.subnumber = subnumber;
		this.workemail = workemail;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsercode() {
		return usercode;
	}

	/**
	 * Returns the converted word 男 or 女, never the original code, or null after the no-argument or
	 * contact-only constructors.
	 */
	public String getSex() {
		return sex;
	}

	public String getPhone() {
		return phone;
	}
	
	public void setMobilePhone(String mobilePhone){
		this.mobilePhone = mobilePhone;
	}
	
	public String getMobilePhone() {
		return mobilePhone;
	}

	public String getFax() {
		return fax;
	}

	public String getAdress() {
		return adress;
	}

	public String getPostcode() {
		return postcode;
	}

	public String getEmail() {
		return email;
	}

	public String getMainpage() {
		return mainpage;
	}

	public String getUsersignature() {
		return usersignature;
	}

	public void setDepid(String depid) {
		this.depid = depid;
	}
	
	public String getOther() {
		return other;
	}

	public String getDepid() {
		return depid;
	}
	
	public String getCompanyname() {
		return companyname;
	}

	public String getDepartmentname() {
		return departmentname;
	}

	public String getPost() {
		return post;
	}

	public String getTitle() {
		return title;
	}

	public String getWorkaddress() {
		return workaddress;
	}

	public String getWorkphone() {
		return workphone;
	}

	public String getWorkfax() {
		return workfax;
	}

	public String getSubnumber() {
		return subnumber;
	}
	
	public String getWorkemail() {
		return workemail;
	}

	public void setPlatfromid(String platfromid) {
        this.platfromid = platfromid;
    }

    public String getPlatfromid() {
        return platfromid;
    }

    public String getLevel() {
        return level;
    }

    /**
     * Only the constructors that take count set it, and with no setter it is zero otherwise.
     */
    public int getCount() {
        return count;
    }

    /**
     * 获取是否为直接下属
     *
	 * @return
     */
    public String getIsDirectUnder() {
        return isDirectUnder;
    }

    /**
     * 设置是否为直接下属
     *
	 * @param isDirectUnder
     */
    public void setIsDirectUnder(String isDirectUnder) {
        this.isDirectUnder = isDirectUnder;
    }
}
