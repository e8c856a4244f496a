/*
 * Describes buy-free offers as a nested tree filled through setters. data maps string keys to
 * BuyFreeDescribtion, whose buyfree map points to BuyFreeProductType entries. Each of those holds
 * an int flag and a list of BuyFreeProduct, and each product carries an ItemInfo. Every level is
 * Serializable, and each nested type is an inner (non-static) class, so every instance is tied to
 * an enclosing BuyFreeInfo and must be created through one. Each toString includes the level
 * below, so printing the root prints the whole tree.
 */
package com.qihoo.mall.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class BuyFreeInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private Map<String, BuyFreeDescribtion> data;
	
	public Map<String, BuyFreeDescribtion> getData() {
		return data;
	}
	
	public void setData(Map<String, BuyFreeDescribtion> data) {
		this.data = data;
	}
	
	
	
	@Override
	public String toString() {
		return "BuyFreeInfo [data=" + data + "]";
	}



	/**
	 * As an inner class, serializing it also writes the enclosing BuyFreeInfo through its hidden
	 * outer reference.
	 */
	public class BuyFreeDescribtion implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		private Map<String, BuyFreeProductType> buyfree;
		
		public Map<String, BuyFreeProductType> getBuyfree() {
			return buyfree;
		}

		public void setBuyfree(Map<String, BuyFreeProductType> buyfree) {
			this.buyfree = buyfree;
		}
		
		@Override
		public String toString() {
			return "BuyFreeDescribtion [buyfree=" + buyfree + "]";
		}

	}
	
	
	public class BuyFreeProductType implements Serializable{
		
		private static final long serialVersionUID = 1L;
		
		public static final int N_CHOICE_1 = 1;
		
		private int flag;
		
		private List<BuyFreeProduct> data;
		
		public List<BuyFreeProduct> getData() {
			return data;
		}
		
		public int getFlag() {
			return flag;
		}
		
		public void setData(List<BuyFreeProduct> data) {
			this.data = data;
		}
		
		public void setFlag(int flag) {
			this.flag = flag;
		}
		
		
		@Override
		public String toString() {
			return "BuyFreeProductType [flag=" + flag + ", data=" + data + "]";
		}
		
	}

	public class BuyFreeProduct implements Serializable,Cloneable{
		
		/**
		 * warnning: there can't be any unserializable object!!!
		 */
		private static final long serialVersionUID = 1L;
		
		private String item_id;
		
		private int	item_amount;
		
		private int item_num;
		
		private int count;
		
		private ItemInfo iteminfo;
		
		/**
		 * These two boolean flags are kept alongside the item data, start false and change only
		 * through their setters.
		 */
		private boolean isExpandGroupItem;

		private boolean isChooseChildItem;

		public int getCount() {
			return count;
		}

		public int getItemAmount() {
			return item_amount;
		}

		public String getItemId() {
			return item_id;
		}

		public int getItemNum() {
			return item_num;
		}

		public ItemInfo getIteminfo() {
			return iteminfo;
		}

		/**
		 * True while the chosen count does not exceed item_amount. For example, count 3 with
		 * item_amount 5 gives true, count 6 gives false, and the defaults 0 and 0 give true.
		 */
		public boolean isAvailable(){
			return count <= item_amount;
		}
		
		public boolean isChooseChildItem() {
			return isChooseChildItem;
		}

		public boolean isExpandGroupItem() {
			return isExpandGroupItem;
		}

		public void setChooseChildItem(boolean isChooseChildItem) {
			this.isChooseChildItem = isChooseChildItem;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public void setExpandGroupItem(boolean isExpandGroupItem) {
			this.isExpandGroupItem = isExpandGroupItem;
		}
		
		public void setItemAmount(int item_amount) {
			this.item_amount = item_amount;
		}

		public void setItemId(String item_id) {
			this.item_id = item_id;
		}

		public void setItemNum(int item_num) {
			this.item_num = item_num;
		}

		public void setIteminfo(ItemInfo iteminfo) {
			this.iteminfo = iteminfo;
		}

		@Override
		public String toString() {
			return "BuyFreeProduct [item_id=" + item_id + ", item_amount="
					+ item_amount + ", item_num=" + item_num + ", count="
					+ count + ", iteminfo=" + iteminfo + ", isExpandGroupItem="
					+ isExpandGroupItem + ", isChooseChildItem="
					+ isChooseChildItem + "]";
		}
		
	}
	
	/**
	 * Product details for one BuyFreeProduct; img_content is a list of strings here rather than
	 * the single string used in other models.
	 */
	public class ItemInfo implements Serializable,Cloneable{
		
		private static final long serialVersionUID = 1L;
		
		private String real_id;
		
		private String title;
		
		private String price_sale;
		
		private List<String> img_content;

		/**
		 * Shallow copy through Object.clone, so the copy shares the same img_content list, and
		 * changes to that list show in both objects.
		 */
		@Override
		protected Object clone() throws CloneNotSupportedException {
			return super.clone();
		}

		public List<String> getImgContent() {
			return img_content;
		}

		public String getPriceSale() {
			return price_sale;
		}

		public String getRealId() {
			return real_id;
		}

		public String getTitle() {
			return title;
		}

		public void setImgContent(List<String> img_content) {
			this.img_content = img_content;
		}

		public void setPriceSale(String price_sale) {
			this.price_sale = price_sale;
		}

		public void setRealId(String real_id) {
			this.real_id = real_id;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public String toString() {
			return "ItemInfo [real_id=" + real_id + ", title=" + title
					+ ", price_sale=" + price_sale + ", img_content="
					+ img_content + "]";
		}
		
	}
}
