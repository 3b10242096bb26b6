/*
 * Mutable node for a tree of app entries: each node carries app identity, display data and
 * download links, keeps its children in a list that the constructor creates empty, and may point
 * back to a parent. addChild only appends to that list. It does not set the child's father,
 * parentId or isRoot, so code that builds the tree must set those links itself for upward
 * navigation to work.
 */
package com.gardevik.gmpp.bean;

import java.util.ArrayList;

public class Element {
	int AppId;
	String ClientAppId;
	String Name;
	int ItemType;
	int parentId;
	/**
	 * Direct reference to the parent node, kept apart from the numeric parentId; this class does
	 * not keep the two in step.
	 */
	Element father;
	boolean isRoot;
	
	String imgUrl;
	boolean hasInstalled;
	
	String Url;
	String DownloadUrl;
	String Icon;
	int Count;
	
	public int getCount() {
		return Count;
	}

	public void setCount(int count) {
		Count = count;
	}

	/**
	 * getChildGroups returns this same list, so changes made through it change the node itself.
	 */
	ArrayList<Element> childGroups;
	
	
	
	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getItemType() {
		return ItemType;
	}

	public void setItemType(int itemType) {
		ItemType = itemType;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public String getDownloadUrl() {
		return DownloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		DownloadUrl = downloadUrl;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public Element getFather() {
		return father;
	}

	public void setFather(Element father) {
		this.father = father;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	public Element() {
		super();
		// Created here so that addChild and getChildGroups never meet a null list on a new node.
		childGroups = new ArrayList<Element>();
	}
	
	public ArrayList<Element> getChildGroups() {
		return childGroups;
	}
	
	public void addChild(Element element) {
		childGroups.add(element);
	}

	public int getAppId() {
		return AppId;
	}

	public void setAppId(int Id) {
		AppId = Id;
	}

	public String getIcon() {
		return Icon;
	}

	public void setIcon(String icon) {
		Icon = icon;
	}

	public String getClientAppId() {
		return ClientAppId;
	}

	public void setClientAppId(String clientAppId) {
		ClientAppId = clientAppId;
	}

	public boolean isHasInstalled() {
		return hasInstalled;
	}

	public void setHasInstalled(boolean hasInstalled) {
		this.hasInstalled = hasInstalled;
	}

	
	
	
	
}
