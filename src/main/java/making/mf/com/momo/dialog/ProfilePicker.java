/*
 * Picker that switches among age, height, occupation and income lists by a type code. It hands the
 * base class the current list and an optional preselected index, and maps a picked index back to
 * its string.
 */
package making.mf.com.momo.dialog;

import android.text.TextUtils;

import com.bigkoo.pickerview.a_2;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfilePicker extends a_2 {

    /**
     * Type 0 shows ages, 2 occupations and 4 ages in cm; 3 and any other value show incomes.
     */
    private int pickType = 0;

    private ArrayList<String> ages = new ArrayList<>();
    /**
     * Five fixed income ranges, in ascending order.
     */
    private ArrayList<String> incomes = new ArrayList<>(Arrays.asList(new String[]{
        "2000以下", "2000～5000", "5000～10000", "10000～20000", "20000以上" }));
    /**
     * Twenty-nine occupation labels, in display order.
     */
    private ArrayList<String> occupations = new ArrayList<>(Arrays.asList(new String[]{
        "教师", "医生", "护士", "空乘", "模特", "公关", "兼职模特", "自由职业", "主播", "白领",
        "房地产", "职业经理人", "私营企业主", "中层管理", "学生", "公司职员", "工程师", "军人",
        "演艺人员", "国企工作者", "机关工作者", "媒体工作者", "互联网从业者", "风险投资人",
        "化妆师", "导游", "秘书", "助理", "其它" }));
    private ArrayList<String> heights = new ArrayList<>();

    public ProfilePicker(a_2.a_3 builder) {
        super(builder);

        // The ages run "20" to "70" (51 items) and the ages in cm "140" to "200" (61 items); the
        // upper bounds are exclusive.
        for (int i = 20; i < 71; i++)
            ages.add("" + i);
        for (int i = 140; i < 201; i++)
            heights.add("" + i);
    }

    /**
     * Type 0 gives ages and 4 gives heights. The list object itself is returned, not a copy.
     */
    private ArrayList<String> currentOptions() {
        ArrayList<String> curOptions;

        switch (pickType) {
            case 0:
                curOptions = ages;
                break;

            case 4:
                curOptions = heights;
                break;

            case 2:
                curOptions = occupations;
                break;

            case 3:
            default:
                curOptions = incomes;
                break;
        }

        return curOptions;
    }

    public void setPickType(int type, String option) {
        // Must be set first, because both currentOptions calls below read it.
        pickType = type;

        // A null or empty option passes no index. An option absent from the list passes indexOf's
        // -1; for example, "75" with type 0.
        if (!TextUtils.isEmpty(option)) {
            a(currentOptions().indexOf(option));
        }
        // The list is always passed, and e always called, whether or not an index was given.
        a(currentOptions());
        e();
    }

    public String getOption(int index) {
        // The index must fall within the current list, for example 0 to 50 for ages; otherwise
        // ArrayList.get throws IndexOutOfBoundsException.
        return currentOptions().get(index);
    }

    public int getPickType() {
        return pickType;
    }

}
