/*
 * Holds the settings of one regular-expression extraction as plain string properties with getters
 * and setters. Because several may be configured, UnitTestHttpProxy keeps them as a list.
 */
package kd.bos.form.unittest;

/**
 * 正则表达式提取，有点不同，正则表达可以配置多个，这里封装一下
 * 
 *
 */
public class RegularController {
	/**
	 * All fields start as null and stay that way until set; the class applies no defaults or
	 * validation.
	 */
	private String regexExtractor_useHeaders;
	private String regexExtractor_refname;
	private String regexExtractor_regex;
	private String regexExtractor_template;
	private String regexExtractor_default;
	/**
	 * Stored as text with no parsing or range check here, so callers that need a number must
	 * convert it themselves.
	 */
	private String regexExtractor_match_number;
	private String name;// 备注
	public String getRegexExtractor_useHeaders() {
		return regexExtractor_useHeaders;
	}
	public void setRegexExtractor_useHeaders(String regexExtractor_useHeaders) {
		this.regexExtractor_useHeaders = regexExtractor_useHeaders;
	}
	public String getRegexExtractor_refname() {
		return regexExtractor_refname;
	}
	public void setRegexExtractor_refname(String regexExtractor_refname) {
		this.regexExtractor_refname = regexExtractor_refname;
	}
	public String getRegexExtractor_regex() {
		return regexExtractor_regex;
	}
	public void setRegexExtractor_regex(String regexExtractor_regex) {
		this.regexExtractor_regex = regexExtractor_regex;
	}
	public String getRegexExtractor_template() {
		return regexExtractor_template;
	}
	public void setRegexExtractor_template(String regexExtractor_template) {
		this.regexExtractor_template = regexExtractor_template;
	}
	public String getRegexExtractor_default() {
		return regexExtractor_default;
	}
	public void setRegexExtractor_default(String regexExtractor_default) {
		this.regexExtractor_default = regexExtractor_default;
	}
	public String getRegexExtractor_match_number() {
		return regexExtractor_match_number;
	}
	public void setRegexExtractor_match_number(String regexExtractor_match_number) {
		this.regexExtractor_match_number = regexExtractor_match_number;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	} 
}
