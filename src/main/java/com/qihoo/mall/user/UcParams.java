/*
 * Maps the small integer choices a caller puts on the login Intent into the flag Bundle that
 * UCActivity returns from getExtraBundle. UCActivity reads the four extras named by the EXTRA_
 * keys and hands them to buildLoginArgs, which turns each choice into 0xFF or 0xFF00 entries,
 * copies the initial user name and adds three fixed client-auth strings.
 */
package com.qihoo.mall.user;

import android.os.Bundle;

public final class UcParams {

    //////////////////////////////////以下为登录注册类型

    /**
     * 启动通信类型
     */
    public static String EXTRA_USER_OP = "user_op";

    /**
     * 启动用户行为类型：add_type 为 0xFF
     */
    public static int ADD_TYPE_DEFAULT = 1;

    /**
     * 启动用户行为类型：add_type 为 0xFF00
     */
    public static int ADD_TYPE_OTHER = 2;

    //////////////////////////////////以下为初始化登录名

    /**
     * 登录窗口名输入框 预填充数据类型
     */
    public static String EXTRA_INIT_USER = "init_user";

    //////////////////////////////////以下为邮箱注册类型

    /**
    * 邮箱注册类型
    */
    public static String EXTRA_EMAIL_REG_TYPE = "email_reg_type";

    /**
     * add_email_type 与 add_email 均为 0xFF
     */
    public static int EMAIL_TYPE_A = 1;

    /**
     * 默认：add_email_type 与 add_email 均为 0xFF00
     */
    public static int EMAIL_TYPE_B = 2;

    /**
     * add_email_type 为 0xFF，add_email 为 0xFF00
     */
    public static int EMAIL_TYPE_C = 3;

    //////////////////////////////////以下为移动电话注册类型

    /**
     * 手机注册类型
     */
    public static String EXTRA_MOBILE_REG_TYPE = "mobile_reg_type";


    /**
     * add_mobile_type 为 0xFF
     */
    public static int MOBILE_TYPE_A = 1;

    /**
     * 默认：add_mobile_type 为 0xFF00
     */
    public static int MOBILE_TYPE_B = 2;

    /**
    * 构造可配置参数
    */
    public static Bundle buildLoginArgs(int addCb, int emailTyperegister, int mobileTyperegister, String initUC) {
        Bundle args = new Bundle();
        // The labeled blocks only group settings and nothing breaks out of them. Any addCb other
        // than ADD_TYPE_DEFAULT, not just ADD_TYPE_OTHER, selects 0xFF00; for example 2 or 7 both
        // give add_type 0xFF00.
        number:{
            if (ADD_TYPE_DEFAULT == addCb) {
                args.putInt("add_type", 0xFF);
            } else {
                args.putInt("add_type", 0xFF00);
            }
        }
        email:{//邮箱字符
            // EMAIL_TYPE_A sets both keys to 0xFF, EMAIL_TYPE_C sets add_email_type 0xFF with
            // add_email 0xFF00, and every other value, EMAIL_TYPE_B or an unknown number like 9,
            // sets both to 0xFF00.
            if (EMAIL_TYPE_A == emailTyperegister) {
                args.putInt("add_email_type", 0xFF);
                args.putInt("add_email", 0xFF);
            } else if (EMAIL_TYPE_C == emailTyperegister) {
                args.putInt("add_email_type", 0xFF);
                args.putInt("add_email", 0xFF00);
            } else {                                    //默认
                args.putInt("add_email_type", 0xFF00);
                args.putInt("add_email", 0xFF00);
            }
        }
        phone2password:{
            // Only MOBILE_TYPE_A gives 0xFF; MOBILE_TYPE_B and any unknown value give 0xFF00.
            if (MOBILE_TYPE_A == mobileTyperegister) {
                args.putInt("add_mobile_type", 0xFF);
            } else {
                args.putInt("add_mobile_type", 0xFF00);
            }
        }
        // initUC is null when the Intent lacks init_user, and putString stores that null as the
        // value.
        User:{
            // 初始显示的用户账户名
            args.putString("init_user", initUC);
        }
        //外部程序鉴权相关的三个参数
        ext:{
            // 鉴权来源
            args.putString("client_auth_from", "YOUR_CLIENT_AUTH_FROM");
            // 鉴权签名key
            args.putString("client_auth_sign_key", "YOUR_CLIENT_AUTH_SIGN_KEY");
            // 鉴权加密key
            args.putString("client_auth_crypt_key", "YOUR_CLIENT_AUTH_CRYPT_KEY");
        }
        // Returns a new Bundle on each call, with all eight keys set on every path.
        return args;
    }
}
