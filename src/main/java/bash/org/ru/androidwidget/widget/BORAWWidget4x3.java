/*
 * A marker subclass whose type alone selects the 4x3 values in BORAWWidget.
 */
package bash.org.ru.androidwidget.widget;

public class BORAWWidget4x3 extends BORAWWidget{                                               
                                                                                 
}
