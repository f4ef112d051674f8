package com.cytatro.Been.RealBean;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of the user manual menu tree. Numeric fields are Integer so that a value missing from
 * the server's answer stays null; childMenus is never null, a leaf has an empty list.
 */
public class MenuNode {
    private Integer id;
    private String name;
    private String introduce;
    private String url;
    private Integer urlType;
    private Integer order;
    private Integer parentId;
    private String code;
    private Integer flag;
    private String operateTime;
    private Integer level;
    private Integer menuType;
    private List<MenuNode> childMenus = new ArrayList<>();

    public MenuNode() {
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Integer getUrlType() {
        return urlType;
    }

    public void setUrlType(Integer urlType) {
        this.urlType = urlType;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setFlag(Integer flag) {
        this.flag = flag;
    }

    public void setOperateTime(String operateTime) {
        this.operateTime = operateTime;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setMenuType(Integer menuType) {
        this.menuType = menuType;
    }

    public List<MenuNode> getChildMenus() {
        return childMenus;
    }

    /**
     * Appends one child; children keep the order in which they are added.
     */
    public void addChildMenus(MenuNode childMenu) {
        childMenus.add(childMenu);
    }
}
