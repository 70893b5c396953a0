/*
 * Plain in-memory holder for one user's relation data, keyed by username and account: a shield
 * label, int praise, attention and photo-access states, a view count and a remark. It has only
 * getters, setters and toString, and does no I/O.
 */
package app.model;

/* *
 * 用户关系：屏蔽，关注
 * */
public class UserRelation {

	public String username; // 用户名
	public String account; // 账号
	/**
	 * Starts as this fixed label rather than null; the int states all start at 0.
	 */
	public String shield = "屏蔽"; // 屏蔽情况
	public int praise = 0; // 喜欢状态
	public int attention = 0; // 关注状态
	public int obtainPhoto = 0;// 获得相册
	public int views = 0; // 查看次数
	public String remark; // 用户备注

	/**
	 * Only username and account are set; remark stays null until setRemark.
	 */
	public UserRelation(String username, String account) {
		this.username = username;
		this.account = account;
	}
	public String getUsername() {
		return username;
	}
	public String getAccount() {
		return account;
	}
	public String getShield() {
		return shield;
	}

	public void setShield(String shield) {
		this.shield = shield;
	}

	public String getRemark() {
		return remark;
	}

	public int getPraise() {
		return praise;
	}

	public void setPraise(int praise) {
		this.praise = praise;
	}

	public int getAttention() {
		return attention;
	}

	public void setAttention(int attention) {
		this.attention = attention;
	}

	public int getObtainPhoto() {
		return obtainPhoto;
	}

	public void setObtainPhoto(int obtainPhoto) {
		this.obtainPhoto = obtainPhoto;
	}


	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	@Override
	public String toString() {
		// Leaves out views and remark.
		return "Relate [username=" + username + ", account=" + account + ", shield=" + shield
				+ ", praise=" + praise + ", attention=" + attention + ", obtain_photo=" + obtainPhoto
				+ "]";
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setAccount(String account) {
		this.account = account;
	}

}
