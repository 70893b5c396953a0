/*
 * Reads a goods bundle from a JSON record: its description, id, title, price and image. The items
 * are held as a string that parses into a list of MessagePart. creator() gives the Parser that
 * builds one bundle for each JSON object.
 */
package app.model;

import java.util.List;

import org.json.JSONObject;

import app.config.ApiConfig;

public class GoodsBundle extends JsonRecord {
	public GoodsBundle(String text) {
		super(text);
	}

	public GoodsBundle(JSONObject json) {
		super(json);
	}

	public String getDescription() {
		return getString("des");
	}

	public List<MessagePart> getItems() {
		// The items are stored as text and parsed again on each call, so each call returns a new
		// list.
		return JsonRecord.parseAttrList(getString("items"));
	}

	public int getId() {
		return getInt("id");
	}

	public String getImageUrl() {
		// Plain concatenation: the "pic" value must form the rest of the URL after BASE_URL, and
		// "&imgsize=0" is added at the end.
		return ApiConfig.BASE_URL + getString("pic") + "&imgsize=0";
	}

	public String getPrice() {
		return getString("price");
	}

	/**
	 * Reads the same "price" key as getPrice, but as an int.
	 */
	public int getPriceInt() {
		return getInt("price");
	}

	public String getTitle() {
		return getString("title");
	}

	public static Parser<GoodsBundle> creator() {
		return new Parser<GoodsBundle>() {

			@Override
			public GoodsBundle parse(JSONObject json) {
				return new GoodsBundle(json);
			}
		};
	}
}
