package com.obtevex.beans;

public class FAQ {

	String id;
	String ques;
	String ans;

	public FAQ(String id, String ques, String ans) {
		this.id = id;
		this.ques = ques;
		this.ans = ans;
	}

	public String getId() {
		return id;
	}

	public String getQues() {
		return ques;
	}

	public String getAns() {
		return ans;
	}
}
