/*
 * Turns a JSON payload with "UpdateFlag" and "Items" fields into a flat list of Element objects,
 * then links them into a tree under a synthetic root element. Items are first filtered by
 * type-specific checks, and menu items are flagged as installed when their package is present on
 * the device. addNumCount overlays per-item counts onto already parsed elements by AppId, so it is
 * only useful after construction or refleshTree. Navigation is tracked through receintFahter:
 * stepDown and stepUp move it, and isRoot and getReceintRoot report it.
 */
package com.gardevik.gmpp.bean;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tree, the root of the root list, list child node
 */

public class AppTree {
	private SharedPreferences mSharedPreferences;
	String Data;
	String lastUpdateID;
	/**
	 * Synthetic top node with isRoot true and no father. Items whose ParentId is -9999 hang
	 * directly from it.
	 */
	Element root = new Element();
	/**
	 * Folder currently being browsed; it starts at the root.
	 */
	Element receintFahter = root;
	Element receintElement;
	ArrayList<Element> ElementList = new ArrayList<Element>();
	Activity activity;

	/**
	 * @functions Constructors
	 * @param JsonData
	 */
	public AppTree(String JsonData, Activity activity) {
		this.activity = activity;
		ElementList.clear();
		root.isRoot = true;
		root.setFather(null);
		init(JsonData);
	}

	public ArrayList<Element> getElementList() {
		return ElementList;
	}

	public void setElementList(ArrayList<Element> elementList) {
		ElementList = elementList;
	}

	public String getLastUpdateID() {
		return lastUpdateID;
	}

	public void setLastUpdateID(String lastUpdateID) {
		this.lastUpdateID = lastUpdateID;
	}

	public String getData() {
		return Data;
	}

	public void setData(String data) {
		Data = data;
	}

	/**
	 * Parses the JSON again into ElementList, with root's old children cleared first.
	 */
	public void refleshTree(String JsonData) {
		// Root's children must be cleared, or parseChildren would add top-level items a second
		// time. receintFahter is left as it was.
		ElementList.clear();
		root.getChildGroups().clear();
		init(JsonData);

	}
	/**
	 * @functions Analytical Data
	 * @param JsonData
	 */
	public void init(String JsonData) {
		// getString throws JSONException when a key is absent. A missing "UpdateFlag" skips all
		// parsing; a missing "Items" still leaves lastUpdateID set.
		try {
			JSONObject jObject = new JSONObject(JsonData);

			lastUpdateID = jObject.getString("UpdateFlag");
			Data = jObject.getString("Items");
			if (Data != null) {
				parseTree();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @functions Data into a tree structure
	 */
	private void parseTree() {
		try {
			// Items is stored as text and reparsed as an array. The flat list is built first so
			// every element exists before parseChildren links parents by AppId.
			JSONArray jArray = new JSONArray(Data);
			parseElementList(jArray);
			parseChildren();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects an array of {AppId, CountNum}. Only the first element with a matching AppId gets the
	 * count, and unmatched ids are ignored. A JSONException stops processing of the remaining
	 * entries.
	 */
	public void addNumCount(String JsonDataNum) {
		try {
			JSONArray jArray = new JSONArray(JsonDataNum);
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				int appId = jObject.getInt("AppId");
				for (Element element : ElementList) {
					if (element.getAppId() == appId) {
						element.setCount(jObject.getInt("CountNum"));
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void parseElementList(JSONArray jArray) {
		for (int i = 0; i < jArray.length(); i++) {
			try {
				JSONObject jobject = jArray.getJSONObject(i);
				Element child = new Element();
				this.initElement(jobject, child);

				if (child.getClientAppId() != null
						&& child.getItemType() == Constants.ICON_MENU) {
					String clientAppId = child.getClientAppId();
					// The first comma-separated field of ClientAppId is taken as the package name,
					// e.g. "com.example.app,Main" gives "com.example.app".
					String packageName = clientAppId.split(",")[0];
					if (isPkgInstalled(activity, packageName)) {
						child.setHasInstalled(true);
					}
				}

				if (checkUrl(child)) {
					ElementList.add(child);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * ICON_APP items are always kept. ICON_URL needs a non-blank Url, ICON_MENU needs a non-blank
	 * DownloadUrl, and any other ItemType is rejected.
	 */
	private boolean checkUrl(Element element) {
		boolean valid = true;
		switch (element.getItemType()) {
		case Constants.ICON_APP:
			break;
		case Constants.ICON_URL:
			if (element.getUrl() == null
					|| element.getUrl().trim().equals(""))
				valid = false;
			break;
		case Constants.ICON_MENU:
			if (element.getDownloadUrl() == null
					|| element.getDownloadUrl().trim().equals(""))
				valid = false;
			break;
		default:
			valid = false;
			break;
		}
		return valid;
	}

	/**
	 * O(n²) pass. A child is attached to every ICON_APP element whose AppId equals its ParentId. A
	 * child whose parent is missing or not ICON_APP gets no father and stays only in ElementList.
	 */
	public void parseChildren() {

		for (int i = 0; i < ElementList.size(); i++) {
			Element child = ElementList.get(i);
			int parentID = child.getParentId();
			if (parentID == -9999) {
				child.setFather(root);
				root.addChild(child);
			} else {
				for (int j = 0; j < ElementList.size(); j++) {
					Element father = ElementList.get(j);
					int fid = father.getAppId();
					if (fid == parentID) {
						if (father.getItemType() == Constants.ICON_APP) {
							father.addChild(child);
							child.setFather(father);
						}
					}
				}

			}
		}
	}

	/**
	 * @functions Initialize the parent node data
	 * @param jObject
	 * @param element
	 */
	private void initElement(JSONObject jObject, Element element) {
		// org.json's get throws for an absent key rather than returning null, so the first missing
		// field aborts the rest. Fields after it keep the Element's defaults.
		try {
			if (jObject.get("AppId") != null)
				element.setAppId(jObject.getInt("AppId"));
			if (jObject.get("ParentId") != null)
				element.setParentId(jObject.getInt("ParentId"));
			if (jObject.get("ItemType") != null)
				element.setItemType(jObject.getInt("ItemType"));
			if (jObject.get("Name") != null)
				element.setName(jObject.getString("Name"));
			if (jObject.get("Icon") != null)
				element.setIcon(jObject.getString("Icon"));
			if (jObject.get("Url") != null)
				element.setUrl(jObject.getString("Url"));
			if (jObject.get("ClientAppId") != null)
				element.setClientAppId(jObject.getString("ClientAppId"));
			if (jObject.get("DownloadUrl") != null)
				element.setDownloadUrl(jObject.getString("DownloadUrl"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @functions To the parent directory
	 * @param child
	 */
	public synchronized void stepUp(Element child) {
		// From a top-level item this moves back to root, because parseChildren set root as its
		// father.
		receintFahter = child.getFather();
	}

	/**
	 * @functions To the child directory
	 * @param father
	 */
	public synchronized void stepDown(Element father) {
		receintFahter = father;
	}

	public boolean isRoot() {
		return receintFahter.isRoot;
	}

	public Element getFather(Element child) {
		return child.getFather();
	}

	public ArrayList<Element> getchildren(Element root) {
		return root.getChildGroups();
	}

	public Element getReceintRoot() {
		return receintFahter;
	}

	public void setReceintFather(Element receintFather) {
		this.receintFahter = receintFather;
	}

	/**
	 * @value Check whether to install the third party applications
	 * @param packageName
	 * @return
	 */
	public boolean checkInstalled(String packageName) {
		// Walks the whole installed-package list. GET_UNINSTALLED_PACKAGES also includes packages
		// removed with their data kept. isPkgInstalled below asks for the single name instead and
		// returns false on NameNotFoundException.
		boolean installed = false;
		PackageManager packageManager = activity.getPackageManager();
		List<PackageInfo> packages = packageManager
				.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		Iterator<PackageInfo> iterator = packages.iterator();
		while (iterator.hasNext()) {
			PackageInfo pinfo = iterator.next();
			String pkgName = pinfo.packageName;
			if (pkgName.equals(packageName)) {
				installed = true;
			}
		}
		return installed;
	}

	/**
	 * @value Check whether to install the third party applications
	 * @param ctx
	 * @param packageName
	 * @return
	 */
	public static boolean isPkgInstalled(Context ctx, String packageName) {
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	public Element getReceintElement() {
		return receintElement;
	}

	public void setReceintElement(Element receintElement) {
		this.receintElement = receintElement;
	}

}
