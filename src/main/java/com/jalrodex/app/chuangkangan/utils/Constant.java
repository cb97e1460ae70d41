package com.jalrodex.app.chuangkangan.utils;

/**
 * Shared keys and codes. Interface fields are implicitly public static final, so callers inline
 * these values and must be recompiled when one changes.
 */
public interface Constant {
    public final static String HTTP = "";//正式地址

    //文件缓存目录
    interface FILE {
        String FILE_NAME = "GuJie";
    }

    /**
     * Type values run from 1 to 5 in steps of one.
     */
    interface Type {
        int TYPE1 = 1;
        int TYPE2 = 2;
        int TYPE3 = 3;
        int TYPE4 = 4;
        int TYPE5 = 5;
    }

    interface KE_FU {

    }

    interface Receiver {

    }

    interface URL {
        /**
         * Every request URL is built on this base. It has no trailing slash, so each appended path
         * must start with "/". The system property chuangkangan.home_host replaces the address.
         */
        String Home_Host = System.getProperty("chuangkangan.home_host", "https://203.0.113.10:8090/appserv/method");
        String  MEMBER="/investor/portal";
        String Command = "command";

    }

    interface TOKEN {
        String refresh_token = "REFRESH_TOKEN_PLACEHOLDER";
    }

    interface User {
        //用户id
        String ID = "investorId";
        //用户姓名
        String NAME = "name";
        //注册时间
        String CREATE_TIME = "createtime";
        //手机号
        String MOBILE = "mobile";
        //头像
        String HEAD_IMG = "img";
        //类型
        String TYPE = "type";

        //上传到用户系统文件名
        String FILE_NAME = "FileName";
        String LOGIN_NAME = "loginName";
        String ACCESSTOKEN = "accesstoken";
        String REFRESHTOKEN = "refreshtoken";
        String PASSWORD = "password";
        String EMAIL = "email";

        String SEX = "sex";
        String SIGN = "sign";
        String QQ = "4001234567";

    }

    interface HttpKey {
    }

    interface BundleKey {
        //具体页面传递的类型
        String TYPE = "Type";
        //具体页面传递的数据列表
        String LISTDATA = "listdata";
        //具体页面传递的联系人电话号
        String PHONE = "phone";
        //具体页面传递的位置
        String POSITION = "position";
        String StockId = "StockId";
        //传递错误信息
        String ERROR = "error";

    }

    //界面跳转传递开启参数
    interface RequestCode {
        //主界面是否登陆
        int MainIsLogin = 1001;
        //启动相册
        int SelectPhoto = 1002;
        //启动相机
        int OpenCamera = 1003;
        //查看大图
        int ViewPhotos = 1004;
        /**
         * Request codes run from 1001 to 1010 with no repeats. A new code must stay distinct so
         * that returned results can be told apart.
         */
        int CloseViewPhoto = 1005;
        int CloseViewPhotoAndSelectPhot = 1006;
        //启动设置页面
        int SETTINGCODE = 1007;
        //启动相册
        int OpenAlbum = 1008;
        //跳转签名页
        int MODIFYGEQIAN = 1009;
        //修改更多信息页面
        int MODIFYMOREINFORMATION = 1010;

    }
}
