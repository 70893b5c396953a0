/*
 * Wraps one article record built from a JSON object or text, and exposes its fields through typed
 * getters that read fixed keys from the inherited JsonRecord store. Attachments and body parts are
 * stored as strings under their keys and are parsed into MessagePart lists on each call. creator()
 * supplies a Parser that builds articles from JSON objects.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

import app.config.ApiConfig;

public class Article extends JsonRecord {
	public Article(String text) {
		super(text);
	}

	public Article(JSONObject json) {
		super(json);
	}

	public String getDateline() {
		return getString("dateline");
	}

	public String getDescription() {
		return getString("description");
	}

	public List<MessagePart> getAttachments() {
		return JsonRecord.parseAttrList(getString("atts"));
	}

	public int getId() {
		return getInt("id");
	}

	public String getTitleImage() {
		String url = getString("titleimage");
		if (url.length() > 0) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return getString("titleimage");
			} else {
				return ApiConfig.UPLOAD_URL + getString("titleimage");
			}
		} else {
			return "";
		}
	}

	public List<MessagePart> getParts() {
		return JsonRecord.parseAttrList(getString("parts"));
	}

	public String getShortTitle() {
		return getString("shorttitle");
	}

	public String getSource() {
		return getString("source");
	}

	public String getSubject() {
		return getString("subject");
	}

	public String getSubtitle() {
		return getString("subtitle");
	}

	public int getTotalReply() {
		return getInt("totalreply");
	}

	public static Parser<Article> creator() {
		return new Parser<Article>() {

			@Override
			public Article parse(JSONObject json) {
				return new Article(json);
			}
		};
	}

	/**
	 * The brace placeholders name the same keys the getters read; FULL_TEMPLATE adds the detail
	 * keys and repeats an item pattern inside the attarray and parts markers.
	 */
	public static final String SHORT_TEMPLATE = "{'subject':'{subject}','subtitle':'{subtitle}','id':'{id}','totalreply':'{totalreply}','titleimage':'{titleimage}','description':'{description}'}";

	public static final String FULL_TEMPLATE = "{'subject':'{subject}','subtitle':'{subtitle}','shorttitle':'{shorttitle}','id':'{id}','dateline':'{dateline}','source':'{source}','atts':'<attarray>{\"tit\":\"{description}\",\"path\":\"{FilePath}\"},</attarray>','totalreply':'{totalreply}','parts':'<parts>{\"type\":\"{type}\",\"data\":\"{data}\"},</parts>'}";
}
