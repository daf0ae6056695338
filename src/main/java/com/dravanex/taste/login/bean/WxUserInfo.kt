/*
 * Holds the WeChat user-info response returned by LoginApiService.getWxUserInfo. Property names
 * mirror the response's JSON keys, and all properties stay mutable and nullable except sex.
 */
package com.dravanex.taste.login.bean

/**
 * 微信用户信息描述类
 */
class WxUserInfo {
    var openid: String? = null//	普通用户的标识，对当前开发者帐号唯一
    var nickname: String? = null//	普通用户昵称
    var sex: Int = 0//	普通用户性别，1为男性，2为女性
    var province: String? = null//	普通用户个人资料填写的省份
    var city: String? = null//	普通用户个人资料填写的城市
    var country: String? = null//	国家，如中国为CN
    var headimgurl: String? = null//	用户头像，最后一个数值代表正方形头像大小（有0、46、64、96、132数值可选，
    // 0代表640*640正方形头像），用户没有头像时该项为空
    var unionid: String? = null//	只有在用户将公众号绑定到微信开放平台帐号后，才会出现该字段
    var privilege: MutableList<String>? = null//	用户特权信息，json数组，如微信沃卡用户为(chinaunicom)
    /**
     * Every property keeps its default here: null, or 0 for sex. A sex of 0 therefore means unset
     * rather than either of the 1/2 codes.
     */
    constructor()
    /**
     * Takes non-null values for every field, though the properties themselves stay nullable and
     * can later be set to null.
     */
    constructor(
        openid: String,
        nickname: String,
        sex: Int,
        province: String,
        city: String,
        country: String,
        headimgurl: String,
        unionid: String,
        privilege: MutableList<String>
    ) {
        this.openid = openid
        this.nickname = nickname
        this.sex = sex
        this.province = province
        this.city = city
        this.country = country
        this.headimgurl = headimgurl
        this.unionid = unionid
        this.privilege = privilege
    }

    /**
     * Prints every field, including the privilege list through its own toString.
     */
    override fun toString(): String {
        return "WxUserInfo(openid=$openid, nickname=$nickname, sex=$sex, province=$province, city=$city, country=$country, headimgurl=$headimgurl, unionid=$unionid, privilege=$privilege)"
    }

}
