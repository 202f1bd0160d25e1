/*
 * Defines the elegant style: on top of the base constructor it fixes a light gray font, a constant
 * hashed id, literal descriptions and eight named backgrounds. Layouts and view ids stay as the
 * base set them.
 */
package bash.org.ru.androidwidget.widget;

import android.graphics.Color;

import bash.org.ru.androidwidget.R;
import bash.org.ru.androidwidget.utils.BORAWUtils;

public class BORAWStyleElegant extends BORAWStyle {
    private static final String LOG_TAG = "BORAWStyleElegant";

    // ================== METHODS ==================
    public BORAWStyleElegant(String pkgName) {
        super(pkgName);

        this.mNavBtnsColorFromFont = true;
        // All three channels at 200 of 255 give a light gray.
        this.mFontColor = Color.rgb(200, 200, 200);
        this.mStrId = BORAWUtils.getMD5("Elegant light style 12312342341234123412");
        this.mStrDescription = "Элегант пак";
        this.visibilityOptionsDescription = "Цвета";

        this.mBtnShowFullId = mQuoteListViewId;

        this.mBodyFontBold = true;

        // Eight drawables matched by position with the eight names below, giving option values "0"
        // through "7".
        this.mBackgrounds = new int[]{
                R.drawable.widget_bg_elegant_0, R.drawable.widget_bg_elegant_1,
                R.drawable.widget_bg_elegant_2, R.drawable.widget_bg_elegant_3,
                R.drawable.widget_bg_elegant_4, R.drawable.widget_bg_elegant_5,
                R.drawable.widget_bg_elegant_6, R.drawable.widget_bg_elegant_7
        };

        this.mBackgroundsNames = new String[]{
                "Черный", "Белый", "Стекло", "Черное Стекло", "Белое Стекло", "Золотой", "Красный", "МТС"
        };

        this.mStrDescr4x2 = "Элегантный средний виджет";
        this.mStrDescr4x3 = "Элегантный большой виджетище";
        this.mStrDescr4x4 = "Элегантный огромный виджетяра";
    }
}
