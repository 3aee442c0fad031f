/*
 * Loads the picture once in onCreate into a mutable copy, then shows a header with a save button
 * above a DrawingView that takes the rest of the screen. The view maps each touch through the
 * inverse of its fit matrix, so strokes are stored in bitmap pixels. On save the same paths are
 * replayed onto the bitmap with no matrix, which is why saved strokes line up with what was shown.
 * save and the inner view read fields set in onCreate, so they can run only after it.
 */
package com.sysabex.sdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.sysabex.sdk.SysabexScreen;
import com.sysabex.sdk.tools.AttachmentHelper;
import com.sysabex.sdk.tools.ImageFileHelper;
import com.sysabex.sdk.view.HeaderControl;
import com.sysabex.sdk.view.value.StringProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The image editor (key EDIT_IMAGE): the picture at the "com.sysabex.lib.path_key" extra, fitted to
 * the screen, and the tester draws on it with a finger. Save writes the drawing into the file
 * (AttachmentHelper.overwriteBitmap), drops the cached copies (ImageFileHelper.updateBitmap) and
 * closes with RESULT_OK; back closes without saving.
 */
public class EditImageActivityLogic extends ActivityLogic {
	private String _path;
	private Bitmap _bitmap;
	private DrawingView _drawing;

	protected EditImageActivityLogic(SysabexScreen activity) {
		super(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		_path = _activity.getIntent().getStringExtra("com.sysabex.lib.path_key");
		// A missing path or an unreadable file leaves _bitmap null. The view then draws nothing
		// and ignores touches, and save just closes with no result set.
		Bitmap original = _path != null ? ImageFileHelper.getBitmap(_path) : null;
		// The cached bitmap is shared and immutable; drawing goes on a copy.
		_bitmap = original != null ? original.copy(Bitmap.Config.ARGB_8888, true) : null;

		LinearLayout root = new LinearLayout(_activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.BLACK);

		HeaderControl header = new HeaderControl(_activity, StringProvider.editImageTitle());
		header.setAlternativeLogoByButton(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		}, StringProvider.save());
		root.addView(header);

		_drawing = new DrawingView(_activity);
		// Height 0 with weight 1 gives the drawing view all the height left under the header.
		root.addView(_drawing, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		_activity.setContentView(root);
	}

	private void save() {
		if (_bitmap != null) {
			// The paths are already in bitmap coordinates, so drawing them on a canvas over the
			// bitmap itself, with no matrix, burns them in at full resolution.
			_drawing.drawPaths(new Canvas(_bitmap));
			AttachmentHelper.getInstance(_activity).overwriteBitmap(_bitmap, _path);
			ImageFileHelper.updateBitmap(_path);
			_activity.setResult(Activity.RESULT_OK);
		}
		_activity.finish();
	}

	/**
	 * Shows the bitmap fitted and centred. Touch paths are kept in the bitmap's coordinates, so
	 * they can be drawn on the bitmap itself when saving.
	 */
	private class DrawingView extends View {
		private final List<Path> _paths = new ArrayList<Path>();
		private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Matrix _matrix = new Matrix();
		private final Matrix _inverse = new Matrix();
		private Path _current;

		DrawingView(Context context) {
			super(context);
			_paint.setColor(Color.RED);
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeJoin(Paint.Join.ROUND);
			_paint.setStrokeCap(Paint.Cap.ROUND);
			// The stroke width is in bitmap pixels and scales with the picture: a 3000x1500
			// picture gives 3000 / 150 = 20 px, so a stroke keeps the same share of the picture at
			// any resolution.
			if (_bitmap != null)
				_paint.setStrokeWidth(Math.max(_bitmap.getWidth(), _bitmap.getHeight()) / 150f);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			_matrix.reset();
			if (_bitmap != null && _bitmap.getWidth() > 0 && _bitmap.getHeight() > 0) {
				// Uniform scale that fits the whole picture. For a 1080x1600 view and a 2000x1000
				// bitmap, min(0.54, 1.6) = 0.54, so the picture shows at 1080x540 and is moved
				// down (1600 - 540) / 2 = 530 to centre it.
				float scale = Math.min(w / (float) _bitmap.getWidth(), h / (float) _bitmap.getHeight());
				_matrix.setScale(scale, scale);
				_matrix.postTranslate((w - _bitmap.getWidth() * scale) / 2, (h - _bitmap.getHeight() * scale) / 2);
			}
			// With no bitmap the matrix stays identity, and so does its inverse, which
			// onTouchEvent uses to bring screen points back into bitmap pixels.
			_matrix.invert(_inverse);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (_bitmap == null)
				return;
			canvas.save();
			canvas.concat(_matrix);
			canvas.drawBitmap(_bitmap, 0, 0, null);
			drawPaths(canvas);
			canvas.restore();
		}

		void drawPaths(Canvas canvas) {
			for (Path path : _paths)
				canvas.drawPath(path, _paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (_bitmap == null)
				return false;
			float[] point = { event.getX(), event.getY() };
			// In the example above, a touch at (540, 800) becomes (540 / 0.54, (800 - 530) / 0.54)
			// = (1000, 500) in the bitmap.
			_inverse.mapPoints(point);

			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				_current = new Path();
				_current.moveTo(point[0], point[1]);
				// The path is added to the list at once, so onDraw shows a stroke while it is
				// still being drawn.
				_paths.add(_current);
				break;
			case MotionEvent.ACTION_MOVE:
				// A move with no down before it, such as one after a cancel, is dropped instead of
				// extending a finished stroke.
				if (_current != null)
					_current.lineTo(point[0], point[1]);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				_current = null;
				break;
			}
			invalidate();
			// Returning true claims the gesture, so the view keeps getting the moves and the up of
			// this stroke.
			return true;
		}
	}
}
