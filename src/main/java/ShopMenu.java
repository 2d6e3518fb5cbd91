/*
 * Runs a singleton shop screen that sells items through a payment SMS and grants them once payment
 * succeeds. A caller passes a list of item numbers to start, then calls update once per frame for
 * input and render for drawing. update returning false means the menu should close. The byte state
 * field selects what is shown: the item list, notices, the send and failure screens, or an equip
 * prompt. Ownership lives in the shared static states array, and loadConfig supplies the SMS
 * number and text that the send step uses.
 */
import messaging.Connector;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Shop purchase menu.
 *
 * <p>This screen uses a small state machine for navigation and purchase
 * confirmation. Most item outcomes are configured in {@link #executeAction()}.
 */
public final class ShopMenu {

    // Item states. Negative values usually mean the player already bought that item.
    public static byte[] states = new byte[10];

    // Item index lists.
    public static final byte[] shopItems = new byte[]{2, 6, 7, 1};
    /**
     * Single-entry lists, so start can open the menu on just one item.
     */
    public static final byte[] moneyItems = new byte[]{2};
    public static final byte[] flameItems = new byte[]{6};
    public static final byte[] recipeItems = new byte[]{7};
    public static final byte[] reviveItems = new byte[]{3};
    public static final byte[] doubleExpItems = new byte[]{1};

    /**
     * changeState raises this when it hands off to the payment canvas. update's send state raises
     * it and clears it around sendSms.
     */
    public static boolean sending = false;

    /**
     * Indexed by item number 0 to 9. The same index selects entries in states, itemDescriptions,
     * levelRequirements and both SMS code tables.
     */
    private static final String[] itemNames = new String[]{
        "开启关卡",
        "双倍经验",
        "金钱礼包",
        "复活送丹药",
        "连升十级",
        "弑魂套装",
        "帝炎",
        "帝品丹方",
        "武器3",
        "武器4"
    };

    // Item descriptions, indexed like itemNames.
    private static final String[] itemDescriptions = new String[]{
        "萧炎即将踏上寻找异火的强者之路，开启所有剧情，感受成就斗帝的巅峰荣耀！",
        "双倍的战斗经验，带给您N倍的斩杀快感！",
        "绝对超值！买三万送两万，助您成就斗帝辉煌！",
        "死后原地满状态复活，另赠送血莲丹1枚和20秒无敌时间！",
        "连升十级，免去繁琐刷怪升级。",
        "装备弑魂套装，体验击杀快感！",
        "帝炎，万火至尊，一旦拥有别无所求，机缘值全满，同时获得帝炎专属技能，并使进阶斗帝的成功几率达到100%！",
        "帝品丹药，威能无限，取日月之精华，夺天地之造化！无失败几率，并给与大量的炼药经验！",
        "",
        ""
    };


    /**
     * Returns whether the first item (stage unlock) has been bought.
     */
    public static boolean isFirstStateDone() {
        // A negative entry marks a bought item. executeAction writes -100 for item 0, so this
        // becomes true only after the stage unlock is granted.
        if (states[0] < 0) {
            return true;
        }

        return false;
    }

    // Shown when the selected service is already active.
    private static final String[] serviceNotes = new String[]{
        "该服务已开启",
        "无需重复购买"
    };

    /**
     * Both strings are read from /config.hy by loadConfig, which reads secondaryConfig before
     * extraConfig.
     */
    public static String extraConfig = "";
    public static String secondaryConfig = "";

    /**
     * Holds the boolean that precedes the SMS number and text in the config. When it is false,
     * those two fields are not read.
     */
    private static boolean hasSmsConfig = false;
    public static int baseColor = 0xFFFFFF;

    /**
     * Indexed by item number. changeState passes the selected item's entry to the payment canvas
     * as its level argument.
     */
    private static byte[] levelRequirements = new byte[]{4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};

    // Two sales routes, selected at runtime by Game.payChannel.
    private static String[] smsCodesA = new String[]{"02", "05", "06", "07", "08", "09", "10", "11", "", "", "12", ""};
    /**
     * changeState uses this table when Game.payChannel is 1, and smsCodesA for any other value.
     */
    private static String[] smsCodesB = new String[]{"12", "15", "16", "17", "18", "19", "20", "21", "", "", "22", ""};

    private static ShopMenu instance = null;

    private ShopMenu() {
    }

    /**
     * Lazily creates the one instance. loadConfig also calls this to get a Class for the resource
     * lookup.
     */
    public static ShopMenu getInstance() {
        if (instance == null) {
            instance = new ShopMenu();
        }
        return instance;
    }

    /**
     * Probes SMS support.
     */
    public static boolean isSmsSupported() {
        try {
            MessageConnection connection = null;
            connection.send((Message) null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Target number and message body for the payment SMS. They are filled only when the config's
     * SMS flag is true.
     */
    private static String smsNumber;
    private static String smsText;

    /**
     * Set only after connection.send returns, so the send step checks it together with sendSms's
     * return value.
     */
    private boolean sendSucceeded = false;

    private synchronized int sendSms(String phoneNumber, String text) {
        this.sendSucceeded = false;
        String url = "sms://" + phoneNumber;

        try {
            MessageConnection connection = (MessageConnection) Connector.open(url);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(url);
            message.setPayloadText(text);
            connection.send(message);
            this.sendSucceeded = true;
            connection.close();
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads shop settings and the SMS target from {@code /config.hy}.
     */
    public static void loadConfig() {
        // Fields are read in a fixed order, so the file layout must match this sequence exactly.
        // Reads whose values are discarded still advance the stream and keep the later fields
        // aligned.
        DataInputStream stream = new DataInputStream(getInstance().getClass().getResourceAsStream("/config.hy"));

        try {
            title = stream.readUTF();
            stream.readUTF();
            secondaryConfig = stream.readUTF();
            extraConfig = stream.readUTF();
            baseColor = stream.readInt();
            // True selects Settings option 0 and false selects option 1.
            if (stream.readBoolean()) {
                Settings.setOption(0);
            } else {
                Settings.setOption(1);
            }

            stream.readByte();
            // The assignment inside the condition stores the flag and branches on it in one step.
            if (hasSmsConfig = stream.readBoolean()) {
                smsNumber = stream.readUTF();
                smsText = stream.readUTF();
                // A third string follows the SMS text. It is read only to keep the stream position
                // consistent and is then discarded.
                stream.readUTF().toCharArray();
            }

            stream.close();
        } catch (IOException e) {
            // On IOException the fields read so far keep their new values and the rest keep their
            // previous ones.
            return;
        }
    }

    /**
     * Item numbers of the current menu. It is static together with cursor so that
     * currentScriptValue can read the selection without the instance.
     */
    private static byte[] activeScript;
    public static String title;
    private byte scriptLength;
    /**
     * Mode 0 is the browsable list. Any other mode acts on one item directly and closes
     * afterwards.
     */
    public byte mode;
    private byte state;
    private static byte cursor;
    private boolean needsRedraw = true;

    /**
     * Resets the cursor and stores the list. Mode 0 shows the list in state 0, while any other
     * mode acts on the first item at once. For example, start(reviveItems, 1) goes straight to
     * item 3's payment or notice.
     */
    public final void start(byte[] menuItems, int menuMode) {
        this.mode = (byte) menuMode;
        cursor = 0;
        activeScript = menuItems;
        this.scriptLength = (byte) menuItems.length;
        this.needsRedraw = true;
        switch (menuMode) {
            case 0:
                this.changeState(0);
                break;
            default:
                this.executeCurrent();
                break;
        }
    }

    /**
     * Returns the item number under the cursor, not the cursor position.
     */
    public static int currentScriptValue() {
        return activeScript[cursor];
    }

    // Handles input for the current state; returns false when the menu should close.
    public final boolean update() {
        // Every call marks the list dirty, so render repaints it on the next frame.
        this.needsRedraw = true;
        // pendingExit is set by executeAction and honoured on the following update, which requests
        // redraws from the battle and game screens before closing.
        if (this.pendingExit) {
            this.pendingExit = false;
            BattleScene.requestRedraw();
            GameScreen.needsRedraw = true;
            return false;
        } else {
            switch (this.state) {
                case 0:
                    // While a dialog is open, list keys are ignored until key 12304 dismisses it.
                    if (BattleScene.dialogOpen) {
                        if (!MainGameCanvas.consumeKey(12304)) {
                            break;
                        }

                        BattleScene.dialogOpen = false;
                        break;
                    }

                    if (MainGameCanvas.consumeKey(8)) {
                        // Wrap around when moving to the item above the first row.
                        cursor = --cursor < 0 ? (byte) (this.scriptLength - 1) : cursor;
                        break;
                    }

                    if (MainGameCanvas.consumeKey(4)) {
                        // Wrap around when moving past the last item.
                        cursor = ++cursor >= this.scriptLength ? (byte) 0 : cursor;
                        return true;
                    }

                    // executeCurrent starts payment for an unbought item, or runs the notice or
                    // equip flow for a bought one.
                    if (MainGameCanvas.consumeKey(4112)) {
                        this.executeCurrent();
                        break;
                    }

                    // Key 8192 closes the menu from the list in any mode.
                    if (MainGameCanvas.consumeKey(8192)) {
                        return false;
                    }
                    break;
                // No input is handled here. In state 1 the payment canvas is the current display.
                case 1:
                case 6:
                default:
                    break;
                case 2:
                    // Already-active notice: back to the list in mode 0, otherwise close.
                    if (MainGameCanvas.consumeKey(12304)) {
                        if (this.mode == 0) {
                            this.changeState(0);
                            break;
                        }

                        return false;
                    }
                    break;
                case 3:
                    // Purchase-success notice. Same close/back behavior.
                    if (MainGameCanvas.consumeKey(12304)) {
                        if (this.mode == 0) {
                            this.changeState(0);
                            break;
                        }

                        return false;
                    }
                    break;
                case 4:
                    // Payment failed. Options are retry or return.
                    if (MainGameCanvas.consumeKey(4096)) {
                        this.changeState(5);
                        break;
                    }

                    if (MainGameCanvas.consumeKey(8192)) {
                        if (this.mode == 0) {
                            this.changeState(0);
                            break;
                        }

                        return false;
                    }
                    break;
                case 5:
                    // Send the payment SMS configured in /config.hy.
                    sending = true;
                    // Success needs both a return of 1 and the flag. executeAction then grants the
                    // item and picks the next state, and a failure goes to state 4, which offers a
                    // retry.
                    if (this.sendSms(smsNumber, smsText) == 1 && this.sendSucceeded) {
                        this.executeAction();
                    } else {
                        this.changeState(4);
                    }

                    sending = false;
                    // Restores the current screen once sending has finished.
                    Screens.show(Screens.current);
                    break;
                case 7:
                    // Equip after a successful purchase.
                    if (MainGameCanvas.consumeKey(4112)) {
                        // The package index is the item number minus 5, so item 8 gives package 3.
                        // Each package entry holds a type and an id, which ItemTable.create
                        // receives with quantity 1.
                        byte packageIndex = (byte) (activeScript[cursor] - 5);
                        // The table is already loaded here, because state 7 is first entered from
                        // tryEquip, which loads it.
                        for (byte i = 0; i < ItemTable.packages[packageIndex].length; ++i) {
                            Game.getInstance().equip(ItemTable.create(ItemTable.packages[packageIndex][i][0], ItemTable.packages[packageIndex][i][1], 1));
                        }
                        Dialog.getInstance().showText("装备成功".toCharArray(), "请及时存档".toCharArray());
                        this.changeState(8);
                        break;
                    }

                    if (MainGameCanvas.consumeKey(8192)) {
                        // Decline immediate equip: place all package items in the player's bag.
                        int packageIndex = activeScript[cursor] - 5;

                        if (ItemTable.packages == null) {
                            ItemTable.load();
                        }

                        for (byte i = 0; i < ItemTable.packages[packageIndex].length; ++i) {
                            Game.getInstance().addItem(ItemTable.create(ItemTable.packages[packageIndex][i][0], ItemTable.packages[packageIndex][i][1], 1));
                        }
                        this.changeState(7);

                        Dialog.getInstance().showText("物品已保存至背包".toCharArray(), "请及时存档".toCharArray());
                        this.changeState(8);
                    }
                    break;
                case 8:
                    // Equip success or failure message.
                    if (MainGameCanvas.consumeKey(12304)) {
                        BattleScene.dialogOpen = false;
                        if (this.mode == 0) {
                            this.changeState(0);
                            break;
                        }

                        return false;
                    }
                    break;
            }

            return true;
        }
    }

    /**
     * Items 5, 8 and 9 are equipment packages. Once bought, they go back through tryEquip, so the
     * set can be equipped again or added to the bag again. Other bought items get state 2's
     * already-active notice. Any item whose state is zero or positive starts payment through state
     * 1.
     */
    private void executeCurrent() {
        switch (activeScript[cursor]) {
            case 5:
            case 8:
            case 9:
                if (states[activeScript[cursor]] >= 0) {
                    this.changeState(1);
                    return;
                }

                this.tryEquip(activeScript[cursor] - 5);
                return;
            default:
                if (states[activeScript[cursor]] >= 0) {
                    this.changeState(1);
                    return;
                }

                this.changeState(2);
        }
    }

    /**
     * Reads each package entry's required level from ItemTable.items[type][id][1] and compares it
     * with Game.level. The first entry above the player's level stops the check, for example one
     * requiring 30 at level 25. In that case every package item goes to the bag, a message is
     * shown and the state becomes 8. Otherwise state 7 asks whether to equip now.
     */
    private void tryEquip(int packageIndex) {
        boolean levelOk = true;

        if (ItemTable.packages == null) {
            ItemTable.load();
        }

        for (byte i = 0; i < ItemTable.packages[packageIndex].length; ++i) {
            System.out.println(" ------- " + ItemTable.packages[packageIndex].length + "  " + ItemTable.items[ItemTable.packages[packageIndex][i][0]].length);
            if (ItemTable.items[ItemTable.packages[packageIndex][i][0]][ItemTable.packages[packageIndex][i][1]][1] > Game.level) {
                levelOk = false;
                break;
            }
        }

        if (levelOk) {
            this.changeState(7);
        } else {
            for (byte i = 0; i < ItemTable.packages[packageIndex].length; ++i) {
                Game.getInstance().addItem(ItemTable.create(ItemTable.packages[packageIndex][i][0], ItemTable.packages[packageIndex][i][1], 1));
            }

            Dialog.getInstance().showText("等级不足无法装备".toCharArray(), "物品已保存至背包".toCharArray());
            this.changeState(8);

        }
    }

    public boolean pendingExit = false;

    /**
     * States -1 and 1 both launch payment. They gather the selected item's name, description,
     * level and SMS code, call paySms on the game canvas's payment canvas, and make that canvas
     * the current display. Every call stores newState, including values with no case here.
     */
    public final void changeState(int newState) {
        switch (newState) {
            case -1:
            case 1:
                byte itemIndex = activeScript[cursor];
                String name = itemNames[activeScript[cursor]];
                String description = itemDescriptions[activeScript[cursor]];

                byte level = levelRequirements[activeScript[cursor]];
                // For item 2, this gives "16" when payChannel is 1 and "06" otherwise.
                String smsCode = Game.payChannel == 1 ? smsCodesB[activeScript[cursor]] : smsCodesA[activeScript[cursor]];

                byte argLevel = level;
                String argDescription = description;
                String argName = name;
                byte argIndex = itemIndex;

                sending = true;
                MainGameCanvas.getInstance().payCanvas.paySms(false, argIndex, argName, argDescription, argLevel, 16439945, 5127726, '\n', smsCode, "1", false, "10086");
                Display.getDisplay(Midlet.midlet).setCurrent(MainGameCanvas.getInstance().payCanvas);
                break;
            case 0:
                BattleScene.requestRedraw();
                break;
            case 8:
                BattleScene.requestRedraw();
                break;
        }

        this.state = (byte) newState;
    }

    /**
     * Grants the currently selected item after a successful purchase.
     */
    public final void executeAction() {
        // Items 0, 1 and the packages are marked -100, meaning bought. The money pack, revive and
        // ten-level items reset to 0, so executeCurrent lets them be bought again.
        switch (activeScript[cursor]) {
            case 0:
            case 1:
                states[activeScript[cursor]] = -100;
                break;
            case 2:
                states[activeScript[cursor]] = 0;
                Game.addMoney(50000);
                break;
            case 3:
                states[activeScript[cursor]] = 0;
                // Adds item type 3 with id 22, revives the player, reloads the current map's
                // scene, applies effect 0 for 500, sets HP to 99999 and clears gameOver.
                Game.getInstance().addItem(ItemTable.create(3, 22, 1));
                Game.player.revive();
                Game.setScene((byte) GameData.currentMap);
                Game.player.addEffect((byte) 0, (byte) 0, 500);
                Game.player.setHp(99999);
                Game.getInstance().gameOver = false;
                break;
            case 4:
                states[activeScript[cursor]] = 0;
                Game.addLevels(10);
                // Only occupied slots, whose first entry is not -1, gain 10. For example, 5
                // becomes 15. The byte cast wraps values above 127.
                for (byte i = 0; i < Game.slots.length; ++i) {
                    if (Game.slots[i][0] != -1) {
                        Game.slots[i][1] = (byte) (Game.slots[i][1] + 10);
                    }
                }

                break;
            case 5:
            case 8:
            case 9:
                states[activeScript[cursor]] = -100;
                // Returns early after saving, so the exit and list step below is skipped and the
                // state chosen by tryEquip (7 or 8) stays.
                this.tryEquip(activeScript[cursor] - 5);
                GameData.saveShop();
                GameData.saveRecord();
                return;
            case 6:
                // Falls through into item 7's case, so item 6 is also marked bought and saved.
                Game.reputation = 9999;
            case 7:
                states[activeScript[cursor]] = -100;
                GameData.saveShop();
                GameData.saveRecord();
                break;
        }

        // In single-item modes, and always for item 0, the menu closes on the next update.
        // Otherwise it returns to the list.
        if (this.mode != 0 || activeScript[cursor] == 0) {
            this.pendingExit = true;
        } else {
            this.changeState(0);
        }

        // Saves after every grant. Items 6 and 7 have already saved once in their own case.
        GameData.saveShop();
        GameData.saveRecord();
    }

    /**
     * Notice states clear a 176 by 208 area and centre their text at x 88. States 1, 6 and any
     * unlisted state draw nothing. State 0, and state 8 in mode 0, fall through to the list, which
     * is drawn only while needsRedraw is set.
     */
    public final void render(Graphics graphics) {

        int index;
        switch (this.state) {
            case 0:
                break;
            case 1:
            case 6:
            default:
                return;
            case 2:
                Draw.fillRect(graphics, 0, 0, 0, 176, 208);
                for (index = 0; index < serviceNotes.length; ++index) {
                    Draw.drawString(graphics, serviceNotes[index], 88, 104 - ColorTable.textOffset + index * 25, Graphics.BASELINE | Graphics.HCENTER, 16439945);
                }

                Draw.drawString(graphics, "返回", 2, 202 - ColorTable.fontHeight, Graphics.TOP | Graphics.LEFT, 65280);
                return;
            case 3:
                Draw.fillRect(graphics, 0, 0, 0, 176, 208);
                Draw.drawString(graphics, "购买成功!", 88, 96 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
                Draw.drawString(graphics, "请注意存盘", 88, 121 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
                Draw.drawString(graphics, "返回", 2, 202 - ColorTable.fontHeight, Graphics.TOP | Graphics.LEFT, 65280);
                return;
            case 4:
                Draw.fillRect(graphics, 0, 0, 0, 176, 208);
                Draw.drawString(graphics, "发送失败", 88, 96 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
                Draw.drawString(graphics, "是否重新发送？", 88, 121 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 0xFF0000);
                Draw.drawSoftKeys(graphics);
                return;
            case 5:
                Draw.fillRect(graphics, 0, 0, 0, 176, 208);
                Draw.drawString(graphics, "发送中", 88, 96 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
                return;
            case 7:
                Draw.fillRect(graphics, 0, 0, 0, 176, 208);
                Draw.drawString(graphics, "购买成功", 88, 96 - ColorTable.textOffset - ColorTable.fontHeight, Graphics.TOP | Graphics.HCENTER, 16439945);
                Draw.drawString(graphics, "是否立即装备?", 88, 96 - ColorTable.textOffset, Graphics.TOP | Graphics.HCENTER, 16439945);
                Draw.drawSoftKeys(graphics);
                return;
            case 8:
                if (this.mode != 0) {
                    return;
                }
        }

        if (!this.needsRedraw) {
            return;
        }
        this.needsRedraw = false;

        GameScreen.getInstance().drawFullPanel(graphics, this.scriptLength);

        // Rows are spaced 150 divided by the item count. With 4 items and the cursor at 2, the
        // frame's y is 35 - textOffset + 75, which is 3 pixels above that row's text at 38 -
        // textOffset + 75.
        GameScreen.getInstance().drawCursorFrame(graphics, 0, (ColorTable.charWidth << 2) + 10, ColorTable.fontHeight + 6, 88 - (ColorTable.charWidth << 1) - 5, 35 - ColorTable.textOffset + 150 * cursor / this.scriptLength);
        for (index = 0; index < this.scriptLength; ++index) {
            // Each label is looked up through the list entry's item number, not through the row
            // index.
            Draw.drawString(graphics, itemNames[activeScript[index]], 88, 38 - ColorTable.textOffset + index * 150 / this.scriptLength, Graphics.TOP | Graphics.HCENTER, 16777215);
        }

    }
}
