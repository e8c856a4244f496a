/*
 * Splits one JSON object into five optional sections: loop, buy, tuijian and xinpin, plus tejia,
 * which holds SaleProductItem entries. Each section follows the same steps: an absent or empty
 * array leaves its field null, and otherwise each element becomes one item, in order. tuijian and
 * xinpin share the TuiJianItem type.
 */
package com.qihoo.mall.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class IndexResult {

	public LoopItem[] loop;
	public BuyItem[] buy;
	public TuiJianItem[] tuijian;
	public SaleProductItem[] tejia;
	public TuiJianItem[] xinpin;

	public IndexResult(JSONObject json) {
		JSONArray loopJsonArray = json.optJSONArray("loop");
		if (loopJsonArray != null && loopJsonArray.length() != 0) {
			LoopItem[] loopItems = new LoopItem[loopJsonArray.length()];
			for (int i = 0; i < loopJsonArray.length(); i++) {
				JSONObject o = loopJsonArray.optJSONObject(i);
				loopItems[i] = new LoopItem(o);
			}
			// Each section is filled in a local array and assigned only when complete. If an item
			// constructor throws, the field is never left pointing at a partly filled array.
			loop = loopItems;
		}
		JSONArray buyJsonArray = json.optJSONArray("buy");
		if (buyJsonArray != null && buyJsonArray.length() != 0) {
			BuyItem[] buyItems = new BuyItem[buyJsonArray.length()];
			for (int i = 0; i < buyJsonArray.length(); i++) {
				JSONObject o = buyJsonArray.optJSONObject(i);
				buyItems[i] = new BuyItem(o);
			}
			buy = buyItems;
		}
		JSONArray tuijianJsonArray = json.optJSONArray("tuijian");
		if (tuijianJsonArray != null && tuijianJsonArray.length() != 0) {
			TuiJianItem[] tuijianItems = new TuiJianItem[tuijianJsonArray.length()];
			for (int i = 0; i < tuijianJsonArray.length(); i++) {
				JSONObject o = tuijianJsonArray.optJSONObject(i);
				tuijianItems[i] = new TuiJianItem(o);
			}
			tuijian = tuijianItems;
		}
		JSONArray tejiaJsonArray = json.optJSONArray("tejia");
		if (tejiaJsonArray != null && tejiaJsonArray.length() != 0) {
			SaleProductItem[] tejiaItems = new SaleProductItem[tejiaJsonArray.length()];
			for (int i = 0; i < tejiaJsonArray.length(); i++) {
				JSONObject o = tejiaJsonArray.optJSONObject(i);
				tejiaItems[i] = new SaleProductItem(o);
			}
			tejia = tejiaItems;
		}
		JSONArray xinpinJsonArray = json.optJSONArray("xinpin");
		if (xinpinJsonArray != null && xinpinJsonArray.length() != 0) {
			TuiJianItem[] xinpinItems = new TuiJianItem[xinpinJsonArray.length()];
			for (int i = 0; i < xinpinJsonArray.length(); i++) {
				JSONObject o = xinpinJsonArray.optJSONObject(i);
				xinpinItems[i] = new TuiJianItem(o);
			}
			xinpin = xinpinItems;
		}
	}
}
