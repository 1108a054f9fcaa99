/*
 * Holds a touch path as points plus the width and height of the surface they were recorded on, and
 * rebuilds an android Path from them, optionally scaled to another screen width. One factor,
 * target width over recorded width, scales both axes. The parcel holds a version int, then width,
 * height and points, and the private constructor reads them in that order.
 */
package com.jalvibex.library;

import android.graphics.Path;
import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PathData implements Parcelable {
    public final ArrayList<PointF> points = new ArrayList<>();

    public int width;
    public int height;

    public PathData()
    {
    }

    public Path toPath()
    {
        return buildPath(1);
    }

    public PointF pointAt(int index, int screenWidth)
    {
        // Example: recorded width 1080 on a 540-wide screen gives zoom 0.5, so point (200, 400)
        // becomes (100, 200).
        float zoom = normalize(screenWidth);

        PointF point = points.get(index);
        return scalePoint(point, zoom);
    }

    public Path toScaledPath(int screenWidth)
    {
        float zoom = normalize(screenWidth);
        return buildPath(zoom);
    }

    private Path buildPath(float zoom)
    {
        Path path = new Path();

        if (points.size() > 0) {
            PointF lineStart = scalePoint(points.get(0), zoom);

            path.moveTo(lineStart.x, lineStart.y);

            // Interior points become quadratic segments whose control point is the previous point,
            // and the last point is joined with a straight line. A single point yields only a
            // moveTo.
            for (int i = 1; i < points.size() - 1; i++) {
                PointF middleEnd = scalePoint(points.get(i), zoom);

                path.quadTo(lineStart.x, lineStart.y, middleEnd.x, middleEnd.y);

                lineStart = middleEnd;
            }

            if (points.size() > 1) {
                PointF end = scalePoint(points.get(points.size() - 1), zoom);
                path.lineTo(end.x, end.y);
            }
        }
        return path;
    }

    private PointF scalePoint(PointF point, float zoom)
    {
        // At zoom exactly 1 the list's own PointF is returned, not a new one.
        if (zoom == 1) {
            return point;
        }

        return new PointF(point.x * zoom, point.y * zoom);
    }

    public float normalize(int screenWidth)
    {
        // Float division, so a recorded width of 0 yields infinity, or NaN when screenWidth is
        // also 0, instead of throwing.
        return (float)screenWidth / this.width;
    }

    public void setSize(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    private PathData(Parcel source)
    {

        // Read and discarded; it only keeps the read order aligned with writeToParcel.
        source.readInt(); // version

        // ordered read
        this.width = source.readInt();
        this.height = source.readInt();
        this.points.addAll(source.createTypedArrayList(PointF.CREATOR));
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
    {
        @Override
        public PathData createFromParcel(Parcel source)
        {
            return new PathData(source);
        }

        @Override
        public PathData[] newArray(int size)
        {
            return new PathData[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(1); // version
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeTypedList(this.points);
    }
}
