package com.admixer.common.command;

/**
 * A report sent to a url; nobody waits for its answer.
 */
public class UrlRequestCommand extends HttpCommand {

	/**
	 * The context stays null. setUrl must be called before execute.
	 */
	public UrlRequestCommand() {
		super(null, null);
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
