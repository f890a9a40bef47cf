/*
 * Payment request model that unpacks a positional Object[] of strings, passed in by the caller,
 * into named fields. The constructor stores the role info and the array, then parseArgs chooses
 * one of three fixed layouts by the static Platform.GAME_TYPE. That parse fills the fields, the
 * total in cents, and the description and ext values held by the base class. setArgs repeats the
 * parse on a new array. The other accessors read or write single fields, so values set by hand
 * after parsing stay until the next setArgs.
 */
package com.sdk.base.model;

import android.util.Log;

import platform.Platform;

public class NPCPayInfo extends BasePayInfo {

    /**
     * Same literal that getTAG returns; used as the log tag for the ext2 line.
     */
    private static final String TAG = "SdkInvoker";
    /**
     * Filled from a decimal price string multiplied by 100 and truncated by the int cast.
     */
    private int           total;
    private String        itemName;
    /**
     * Set only by the layout for GAME_TYPE 1 and 3, as total / 10.
     */
    private int           count;
    private String        url;
    private String        payToken;
    private String        order;   // 订单号
    private String        productid;
    private String        price; //道具价格
    private String        jiaosePK;    //角色ID
    private String        jiaoseName; //角色
    private String        serverid; //区服ID
    private String        servername; //区服名字
    private String        model;
    private String        basePrice; // 商品基础价格
    private String        num;
    private String        accName;
    public String appid;
    public String version;
    public String title;
    public String agent;
    public String channel;
    public String os;
    public String money;
    public String preOrder;
    public String extra;
    private String appkey;
    /**
     * Raw positional input; every layout reads it by fixed index, so its length and order must
     * match the layout of the current GAME_TYPE.
     */
    private Object[] args;

    /**
     * Parsing runs inside construction, so a short array, a non-String element or a non-numeric
     * price makes the constructor itself throw.
     */
    public NPCPayInfo(NPCRoleInfo roleInfo, Object[] args) {
        this.setRoleInfo(roleInfo);
        this.args = args;
        parseArgs();
    }

    @Override
    public String toString() {
        // Only three fields of this class appear; the rest comes from the base class.
        return "mTotal=" + total + ", mItemName='" + itemName + '\'' + ", mCount=" + count + ", " + super.toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * 订单总价(单位为分)
     *
     * @return 总价
     */
    public int getTotal() {
        return total;
    }

    /**
     * 订单总价(单位为分)
     *
     * @param total 总价
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Replaces the array and parses again; fields the new layout does not touch keep their earlier
     * values.
     */
    public void setArgs(Object[] args) {
        this.args = args;
        parseArgs();
    }

    public String getPayToken() {
        return payToken;
    }

    public void setPayToken(String payToken) {
        this.payToken = payToken;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public String getProductid() {
        return productid;
    }

    public void setProductid(String productid) {
        this.productid = productid;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getJiaosePK() {
        return jiaosePK;
    }

    public void setJiaosePK(String jiaosePK) {
        this.jiaosePK = jiaosePK;
    }

    public String getJiaoseName() {
        return jiaoseName;
    }

    public void setJiaoseName(String jiaoseName) {
        this.jiaoseName = jiaoseName;
    }

    public String getServerid() {
        return serverid;
    }

    public void setServerid(String serverid) {
        this.serverid = serverid;
    }

    public String getServername() {
        return servername;
    }

    public void setServername(String servername) {
        this.servername = servername;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBasePrice() {
        return basePrice;
    }

    public void setBasePrice(String basePrice) {
        this.basePrice = basePrice;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }


    /**
     * 原始附加参数
     *
     * @return 参数
     */
    public Object[] getArgs() {
        return args;
    }

    public String getAppid() {
        return appid;
    }

    public void setAppid(String appid) {
        this.appid = appid;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getMoney() {
        return money;
    }

    public void setMoney(String money) {
        this.money = money;
    }

    public String getPreOrder() {
        return preOrder;
    }

    public void setPreOrder(String preOrder) {
        this.preOrder = preOrder;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Picks a layout from Platform.GAME_TYPE; for any value other than 1 to 4 nothing is parsed
     * and every field stays as it was. The casts throw ClassCastException on non-String elements,
     * and Float.parseFloat throws on null or non-numeric text.
     */
    private void parseArgs() {
        if (Platform.GAME_TYPE == 1
                || Platform.GAME_TYPE == 3) {
            // Layout for types 1 and 3: thirteen strings at indexes 0 to 12, so args needs at
            // least 13 entries.
            payToken = (String) args[0];
            order = (String) args[1];
            productid = (String) args[2];
            price = (String) args[3];
            jiaosePK = (String) args[4];
            jiaoseName = (String) args[5];
            serverid = (String) args[6];
            servername = (String) args[7];
            model = (String) args[8];
            basePrice = (String) args[9];
            num = (String) args[10];
            accName = (String) args[11];
            appkey = (String) args[12];
            // Price string to cents: "6.00" gives 600. The cast truncates toward zero instead of
            // rounding.
            int total = (int) (Float.parseFloat((String) args[3]) * 100f);
            // ext joins payToken, productid, role ID and server ID with underscores; ext2 adds
            // accName as a fifth part.
            String ext = args[0] + "_" + args[2] + "_" + args[4] + "_"
                    + args[6];
            String ext2 = args[0] + "_" + args[2] + "_" + args[4] + "_" + args[6] + "_" + args[11];
            this.total = total;
            this.itemName = "钻石";
            // The count is one tenth of the cents, so "6.00" gives total 600, count 60 and the
            // description 购买60钻石.
            this.setDesc("购买" + (this.count = total / 10) + "钻石");
            this.setExt(ext);
            this.setExt2(ext2);
            Log.i(TAG, "ext2:" + ext2);
        } else if (Platform.GAME_TYPE == 2) {
            // Layout for type 2: the price sits at index 6, and only total, accName, serverid and
            // ext are set; itemName, count and the description are left alone.
            int total = (int) (Float.parseFloat((String) args[6]) * 100f);
            // ext has a fixed -10 as its second part, for example "a_-10_s1_u9" built from indexes
            // 2, 4 and 5.
            String ext = args[2] + "_-10_" + args[4] + "_" + args[5];
            this.total = total;
            accName = (String) args[5];
            serverid = (String) args[4];
            this.setExt(ext);
        } else if (Platform.GAME_TYPE == 4) {
            // Layout for type 4: eighteen strings read in order with a running index, from appid
            // at 0 to order at 17. args therefore needs at least 18 entries, and inserting a field
            // shifts every later one.
            int index = 0;
            appid = (String) this.args[index];
            version = (String) this.args[++index];
            model = (String) this.args[++index];
            serverid = (String) this.args[++index];
            jiaosePK = (String) this.args[++index];
            jiaoseName = (String) this.args[++index];
            title = (String) this.args[++index];
            productid = (String) this.args[++index];
            agent = (String) this.args[++index];
            channel = (String) this.args[++index];
            os = (String) this.args[++index];
            money = (String) this.args[++index];
            // Computed right after money is read, in cents, the same way as in the other layouts.
            total = (int) (Float.parseFloat(money) * 100f);
            basePrice = (String) this.args[++index];
            num = (String) this.args[++index];
            appkey = (String) this.args[++index];
            preOrder = (String) this.args[++index];
            extra = (String) this.args[++index];
            order = (String) this.args[++index];

            // In this layout ext carries the preOrder value unchanged and the item name is the
            // title.
            this.setExt(preOrder);
            itemName = title;
            this.setDesc("购买游戏道具");
        }
    }

    /**
     * Returns the literal rather than TAG, so changing TAG does not change this result.
     */
    public static String getTAG() {
        return "SdkInvoker";
    }
}
