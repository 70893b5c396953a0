/*
 * Exposes a JSON object's count, id, type, title, description and poll fields and builds an image
 * URL from its icon key; parser() lets JsonRecord.parseList turn an array into these.
 */
package app.model;

import app.config.ApiConfig;
import org.json.JSONObject;

public class Photo extends JsonRecord {

	public Photo(JSONObject record) {
		super(record);
	}
	
	public Photo(String json) {
	    super(json);
	}

	public static Parser<Photo> parser() {
		return new Parser<Photo>() {
			@Override
			public Photo parse(JSONObject json) {
				return new Photo(json);
			}
		};
	}
	
	public int getCount() {
        return getInt("count");
    }
	
	public String getDescription() {
        return getString("description");
    }
	
	public int getGoodsType() {
        return getInt("goodstype");
    }

	public int getId() {
        return getInt("id");
    }

	public String getKeyOrId() {
        return getString("keyorid");
    }
	
	/**
	 * A missing iconkey gives an empty key parameter; imgsize is fixed at 0 and the app id is
	 * always appended.
	 */
	public String getIconUrl() {
        return ApiConfig.IMAGE_URL + "?key=" + getString("iconkey")
                + "&imgsize=" + 0 + "&a=" + ApiConfig.APP_ID;
    }
	
	public int getPoll() {
        return getInt("poll");
    }
	
	public String getTitle() {
        return getString("title");
    }

}
