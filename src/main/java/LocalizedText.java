/*
 * Holds the game's display texts and picks a language from the device locale. Most text constants
 * are arrays whose outer index is meant to be chosen by localeIndex. translate() looks short
 * interface labels up in a Hashtable filled by the constructor when the locale is "ru", and
 * otherwise returns the label it was given. The constructor and setLocale apply the same rule,
 * mapping "ru" to index 1 and every other locale to "en" with index 0.
 */
import java.util.Hashtable;

public class LocalizedText {

    public String locale;
    /**
     * Column into the text arrays: 0 for "en", 1 for "ru", kept in step with locale by the
     * constructor and setLocale.
     */
    public int localeIndex;


    public static final String[] introText = {"随着环境的恶化，人类需要寻找一块新的大陆来生存，在一个新发现的大陆，适宜生存，同时也面临着巨大的自然灾难，你的任务是开发这里的资源来抵抗自然灾难。", ""};

    public static final String[][] buildingHelp = {{"扩大生存领域：建造采矿场和炼金场提供建筑资金，水井应该建造在地下水或者海岸的附近。", "由于资源匮乏，石头也是建筑中必要的，建造一个采石场离近山脉或者废墟。","","储存能源，建造更多的水井可以使淡水积聚的更快。", "西部的山脉里可以开采到矿石，在煤矿和铁矿那里建造矿井。", "收集煤和矿石，可以用来炼铁，别忘了提供工人运转所需的食物。", "建造炼钢厂和研究所来制造建造设备。", "制造一些食物。你需要水和建筑设备来建造养殖场，修建水库来提供水。水库也可以阻止沙化，因此在南部建造很有必要。", "建造粮仓来存储食材，食品厂来生产食品。", "处理鱼虾可以得到食物，并且提供鱼虾和水来维持。", "存储食物供应工人运转。", ""}, new String[0]};

    public static final String[][] threatDetails = {{"北部受到逐渐逼近的冰川的威胁，为了抵御冰川迁移，众多的锅炉房正在修建中，煤如同金子般宝贵。","南部是一望无边的沙漠，从南部袭来的沙尘暴侵吞了新的领土。建造水库有助于减轻沙化的进程。","东部处于洪水的威胁，海平面不停的上升，海水溢出了海岸线并且淹没了附近的建筑物。在海岸线修建水坝来抵御洪灾。"}, new String[0]};
    public static final String[][] threatWarnings = {{"北方的冰川威胁到你的领土，要阻止寒流需要在北部修建锅炉房并且别忘了供应足够的煤！", "南部的沙尘暴正在来临，并且威胁到你的领土安全，修建水库能够阻止他们的入侵。", "海平面正在上升，修建水坝来保护你的领土安全！"}, new String[0]};

    public static final String[][] disasterMessages = {{"冰川几乎摧毁了你经营的领地。", "南方的沙尘暴覆盖了你的领土。", "海啸摧毁了你的领地。"}, new String[0]};

    public static final String[] survivalEndText = {"游戏结束！你的领土很巩固。不幸的是，不是所有的任务都处理的恰当。",""};

    public static final String[] victoryText = {"游戏结束！你建造了一个很大很繁荣的领地！所有的任务顺利完成，你在大自然的挑战下赢得了胜利！",""};

    public static final String[] hurricaneMessage = {"你采集到基地的资源被可怕的飓风毁灭！",""};
    public static final String[] gameOverLoseText = {"游戏失败！",""};

    public static final String[] introPhaseOne = {"开发期：领地的初始结构已经创立。", ""};

    public static final String[] introPhaseTwo = {"发展期：开始炼钢并且制造生产设备，能源有了进一步的开发。", ""};

    public static final String[] introPhaseThree = {"生存的威胁：领土结构大大的增强，很多不同功能的建筑已经建造。你的任务是提供基本的保护来保证领土的安全。", ""};

    public static final String[][] earthquakeLevels = {{"三级地震", "四级地震", "五级地震", "六级地震", "七级地震", "八级地震"}, new String[0]};

    /**
     * One entry per building in a fixed order. Element 0 of each inner array is the building's
     * name, and the following elements are short description lines, whose number varies from entry
     * to entry.
     */
    public static final String[][][] buildingInfo = {
        {
            new String[] {
                "水井", "采集地下水，", "提供淡水，", "供日常使用"
            },
            new String[] {
                "采矿场", "采集黄金", "提供金矿石。"
            },
            new String[] {
                "炼金场", "将黄金矿石", "加工成金币，", "用以建造。", ""
            },
            new String[] {
                "采石场", "采集用以建", "筑所必须的", "石料。", "", ""
            },
            new String[] {
                "水库", "供应水分并", "可防止沙化。", "", ""
            },
            new String[] {
                "水坝", "用以加固", "海岸线。", "", ""
            },
            new String[] {
                "锅炉房", "取暖，", "抵御冰川移", "动。（需要煤）", ""
            },
            new String[] {
                "煤矿", "从附近的山脉", "里采煤。", "（需要矿工", "的燃料）"
            },
            new String[] {
                "铁矿", "在山里采集", "铁矿石。"
            },
            new String[] {
                "水晶矿", "在矿山里采", "集水晶。"
            },
            new String[] {
                "炼钢厂", "用铁矿石炼", "钢。（需要煤）", "", ""
            },
            new String[] {
                "研究所", "用钢铁来制", "造生产工具。"
            },
            new String[] {
                "养殖场", "养殖鱼虾", "（需要水和工", "具）", ""
            },
            new String[] {
                "粮仓", "将粮食储存", "起来，供应食", "品厂。"
            },
            new String[] {
                "食品厂", "制造食品，", "供人食用。"
            },
            new String[] {
                "加工厂", "处理鱼虾成", "食品，供人食", "用（需要水和", "鱼虾）", "", ""
            },
            new String[] {
                "市场", "水晶交易。", ""
            }
        },
        new String[0][]
    };


    /**
     * Lines shown one after another on the about and controls screen, including blank lines used
     * as spacers.
     */
    public static final String[][] credits =
            {{"发行：",
                "示例公司",
                "客服电话：",
                "000－00000000",
                "客服邮箱：",
                "support@publisher.example",
                "",
                "",
                "操作方法：",
                "游戏方法：",
                "方向键或者 ",
                "1,2,3,4,6,7,8,9 -",
               "移动选择框；",
                "中间键或者 5 - ",
                "在地表允许的地方",
                "建造建筑物；",
                "左软键 -",
                "呼出菜单;",
                "右软键 -",
                "加快滚屏，帮助；",
                "* - 建筑物数量；",
                "0 - 仓库里的资源；",
                "# - 地图。",
                "",
                "选择一个建筑物：",
                "左右或 4,6 - 选择；",
                "中间键或 5 - 建造，",
                "如果资源允许。",
                ""
                }, new String[0]};

    public String translate(String key) {
        String result;
        // Identity comparison works here because both the constructor and setLocale assign the
        // literal "ru", which is the same interned String instance as this literal.
        if (locale == "ru")
        {
            result = (String) translations.get(key);
        }
        else
        {
            // Any locale other than "ru" uses the key itself as the text, so translate("菜单")
            // returns "菜单" unchanged.
            result = key;
        }
        // Under "ru" a key that was never put into the table comes back null and is shown as
        // "###", which makes missing entries visible on screen.
        if (result == null) result = "###";

        return result;
    }

    public void setLocale(String loc) {
        // Any argument other than exactly "ru", including "RU" or "ru-RU", falls back to "en"; a
        // null argument throws here.
        if (loc.compareTo("ru") == 0)
        {
            locale = "ru";
            localeIndex = 1;
        }
        else
        {
            locale = "en";
            localeIndex = 0;
        }
    }


    public LocalizedText() {
        // The platform property looks like "en-US" or "ru-RU"; its first two characters,
        // lowercased, give the language, so "ru-RU" becomes "ru". When the property is absent the
        // code uses "en".
        String loc = System.getProperty("microedition.locale");
        if (loc != null) loc = loc.substring(0, 2).toLowerCase();
        else loc = "en";

        if (loc.compareTo("ru") == 0)
        {
            locale = "ru";
            localeIndex = 1;
        }
        else
        {
            locale = "en";
            localeIndex = 0;
        }


        // These entries run in the constructor body, after the field initializer on the
        // translations declaration below, which Java executes before the body regardless of where
        // it appears in the source. Keys repeated in the list replace the earlier entry, leaving
        // only one mapping per key.
        translations.put("能源危机", "");
        translations.put("日期", "");
        translations.put("菜单", "");
        translations.put("继续", "");
        translations.put("新游戏", "");
        translations.put("帮助", "");
        translations.put("关于", "");
        translations.put("退出", "");
        translations.put("选项", "");
        translations.put("地图", "");
        translations.put("仓库", "");
        translations.put("建筑物", "");
        translations.put("地区", "");
        translations.put("北部", "");
        translations.put("南部", "");
        translations.put("东部", "");
        translations.put("游戏结束", "");
        translations.put("返回", "");
        translations.put("选项", "");
        translations.put("声音", "");
        translations.put("振动", "");
        translations.put("难度", "");
        translations.put("输入名字", "");
        translations.put("你持有 ", "");
        translations.put(" 得分.", "");
        translations.put("输入你的名字:", "");
        translations.put("高分榜", "");
        translations.put("单机", "");
        translations.put("联机", "");
        translations.put("查看", "");
        translations.put("记录", "");
        translations.put("祝贺!", "");
        translations.put("载入中...", "");
        translations.put("连接不可用", "");
        translations.put("空", "");
        translations.put("地震", "");
    }

    /**
     * Maps interface labels to the text returned by translate when the locale is "ru"; it is
     * filled only by the constructor.
     */
    private Hashtable translations = new Hashtable();

}
