/*
 * Exposes an ImageView's image matrix as an animatable property: get copies the view's current
 * matrix into one reused instance, and set pushes a matrix back to the view.
 */
package app.animation;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

/** Property for Animators to animate the matrix of an ImageView. */
public final class ImageMatrixProperty extends Property<ImageView, Matrix> {
    public final Matrix matrix = new Matrix();

    public ImageMatrixProperty() {
        super(Matrix.class, "imageMatrixProperty");
    }

    @Override
    public final Matrix get(ImageView imageView) {
        // Each call overwrites and returns the same field, so a value kept from an earlier get
        // changes too.
        matrix.set(imageView.getImageMatrix());
        return matrix;
    }

    @Override
    public final void set(ImageView imageView, Matrix matrix) {
        imageView.setImageMatrix(matrix);
    }
}
