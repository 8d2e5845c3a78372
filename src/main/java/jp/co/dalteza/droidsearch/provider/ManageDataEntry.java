/*
 * Maps one row of the manage_data table onto 26 public string columns, data_00 to data_25, using
 * Entry.Table and Entry.Column annotations and a schema built once from the class. Two static
 * lookups turn a numeric index into a column name, or into that column's value on a given entry.
 * Both cover only index 0, the one index with a named constant.
 */
package jp.co.dalteza.droidsearch.provider;

import jp.co.dalteza.provider.Entry;
import jp.co.dalteza.provider.EntrySchema;

@Entry.Table(ManageDataEntry.TABLE_NAME)
public class ManageDataEntry extends EntryImpl {
    public static final String TABLE_NAME = "manage_data";
    /**
     * Created once from the class itself at class load, so every instance shares it.
     */
    public static final EntrySchema SCHEMA = new EntrySchema(ManageDataEntry.class);

    /**
     * Index accepted by getKeyName and getData; both map it to data_00.
     */
    public static final int INDEX_DATABASE_VERSION = 0;
    /**
     * The column names stay private, so outside code reaches them only through getKeyName, which
     * exposes data_00 alone.
     */
    private static final String DATA_00 = "data_00";
    private static final String DATA_01 = "data_01";
    private static final String DATA_02 = "data_02";
    private static final String DATA_03 = "data_03";
    private static final String DATA_04 = "data_04";
    private static final String DATA_05 = "data_05";
    private static final String DATA_06 = "data_06";
    private static final String DATA_07 = "data_07";
    private static final String DATA_08 = "data_08";
    private static final String DATA_09 = "data_09";
    private static final String DATA_10 = "data_10";
    private static final String DATA_11 = "data_11";
    private static final String DATA_12 = "data_12";
    private static final String DATA_13 = "data_13";
    private static final String DATA_14 = "data_14";
    private static final String DATA_15 = "data_15";
    private static final String DATA_16 = "data_16";
    private static final String DATA_17 = "data_17";
    private static final String DATA_18 = "data_18";
    private static final String DATA_19 = "data_19";
    private static final String DATA_20 = "data_20";
    private static final String DATA_21 = "data_21";
    private static final String DATA_22 = "data_22";
    private static final String DATA_23 = "data_23";
    private static final String DATA_24 = "data_24";
    private static final String DATA_25 = "data_25";

    /**
     * Every column is declared as String, so any number kept here is written and read as text.
     */
    @Entry.Column(DATA_00)
    public String data00;
    @Entry.Column(DATA_01)
    public String data01;
    @Entry.Column(DATA_02)
    public String data02;
    @Entry.Column(DATA_03)
    public String data03;
    @Entry.Column(DATA_04)
    public String data04;
    @Entry.Column(DATA_05)
    public String data05;
    @Entry.Column(DATA_06)
    public String data06;
    @Entry.Column(DATA_07)
    public String data07;
    @Entry.Column(DATA_08)
    public String data08;
    @Entry.Column(DATA_09)
    public String data09;
    @Entry.Column(DATA_10)
    public String data10;
    @Entry.Column(DATA_11)
    public String data11;
    @Entry.Column(DATA_12)
    public String data12;
    @Entry.Column(DATA_13)
    public String data13;
    @Entry.Column(DATA_14)
    public String data14;
    @Entry.Column(DATA_15)
    public String data15;
    @Entry.Column(DATA_16)
    public String data16;
    @Entry.Column(DATA_17)
    public String data17;
    @Entry.Column(DATA_18)
    public String data18;
    @Entry.Column(DATA_19)
    public String data19;
    @Entry.Column(DATA_20)
    public String data20;
    @Entry.Column(DATA_21)
    public String data21;
    @Entry.Column(DATA_22)
    public String data22;
    @Entry.Column(DATA_23)
    public String data23;
    @Entry.Column(DATA_24)
    public String data24;
    @Entry.Column(DATA_25)
    public String data25;

    /**
     * Returns the fixed value 0. TalkDataEntry also returns 0, so this value does not tell the two
     * entry classes apart.
     */
    @Override
    public int getEntryType() {
        return 0;
    }

    /**
     * Maps an index to its column name. 0 gives data_00, and any other index, negative ones
     * included, falls through the switch and returns null.
     */
    public static String getKeyName(int index) {
        String ret = null;

        switch (index) {
            case 0:
                ret = DATA_00;
                break;
        }

        return ret;
    }

    /**
     * Reads the column at index from entry. 0 returns entry.data00, which may itself be null, and
     * other indexes return null without touching entry. With index 0, a null entry throws
     * NullPointerException.
     */
    public static String getData(ManageDataEntry entry, int index) {
        String ret = null;

        switch (index) {
            case 0:
                ret = entry.data00;
                break;
        }

        return ret;
    }
}
