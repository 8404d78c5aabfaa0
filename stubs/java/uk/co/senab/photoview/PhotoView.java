/* Stand-in for PhotoView (not served by any registry): a thin subclass of the framework's ImageView showing the whole image, without zoom. */
package uk.co.senab.photoview;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {
	/**
	 * Only constructor here; the library's PhotoView also accepts an AttributeSet, which XML
	 * layout inflation needs.
	 */
	public PhotoView(Context context) {
		super(context);
	}
}
