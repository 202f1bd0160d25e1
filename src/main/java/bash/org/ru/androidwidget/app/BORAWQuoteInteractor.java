/*
 * Callbacks a quote view makes on a click (with two float coordinates), on a double tap and on a
 * context-menu request.
 */
package bash.org.ru.androidwidget.app;

public interface BORAWQuoteInteractor {
    abstract public void onQuoteClicked(final float xPerc, final float yPerc);
    abstract public void onDoubleTapped();
    abstract public void onQuoteContextMenuRequested();
}
