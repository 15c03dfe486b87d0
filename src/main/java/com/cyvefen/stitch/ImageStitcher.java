/*
 * Builds a side-by-side mosaic from two photos. stitch converts both to grayscale and passes them
 * to estimateHomography, which uses detectFeatures to find and describe SURF features in each,
 * pairs them by greedy association and fits a homography with RANSAC. stitchWithHomography then
 * renders both colour images into one canvas as wide as the two together, saves it as a JPEG and
 * returns it. stitchAssets is the entry point: it loads the two inputs from the app's photo files
 * and picks the output path.
 */
package com.cyvefen.stitch;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import georegression.struct.homography.Homography2D_F64;
import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point2D_I32;

import boofcv.abst.feature.associate.AssociateDescription;
import boofcv.abst.feature.detdesc.DetectDescribePoint;
import boofcv.abst.feature.detect.interest.ConfigFastHessian;
import boofcv.alg.descriptor.UtilFeature;
import boofcv.alg.distort.ImageDistort;
import boofcv.alg.distort.PixelTransformHomography_F32;
import boofcv.alg.distort.impl.DistortSupport;
import boofcv.android.ConvertBitmap;
import boofcv.core.image.border.BorderType;
import boofcv.factory.feature.associate.FactoryAssociation;
import boofcv.factory.feature.detdesc.FactoryDetectDescribe;
import boofcv.factory.geo.ConfigRansac;
import boofcv.factory.geo.FactoryMultiViewRobust;
import boofcv.factory.interpolate.FactoryInterpolation;
import boofcv.struct.feature.AssociatedIndex;
import boofcv.struct.feature.BrightFeature;
import boofcv.struct.feature.TupleDesc;
import boofcv.struct.geo.AssociatedPair;
import boofcv.struct.image.GrayF32;
import boofcv.struct.image.ImageGray;
import boofcv.struct.image.Planar;

import com.cyvefen.aTelloPilot.WiFiConApp;
import com.cyvefen.utils.AppLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.ddogleg.fitting.modelset.ModelMatcher;

public class ImageStitcher {

    /**
     * The homography must map first-image coordinates to second-image coordinates, as
     * estimateHomography returns it. Each mosaic pixel is mapped back into a source image and
     * sampled there.
     */
    public static Bitmap stitchWithHomography(Bitmap image1, Bitmap image2,
                                              Homography2D_F64 homography ,String out) {

        Planar colorImg1 = ConvertBitmap.bitmapToPlanar(image1, null, GrayF32.class, null);
        Planar colorImg2 = ConvertBitmap.bitmapToPlanar(image2, null, GrayF32.class, null);
        // The canvas is as wide as both inputs together and as tall as the taller one, so two
        // 640x480 photos give 1280x480. Pixels that no image covers keep the zero value of the new
        // image.
        int width = colorImg1.width+colorImg2.width;
        int height = Math.max(colorImg1.height,colorImg2.height);
        Planar work = colorImg1.createNew(width, height);

        // An inverted identity is still the identity, so the first image is copied unchanged into
        // the top-left of the mosaic.
        Homography2D_F64 fromWorkToA = new Homography2D_F64(
                1, 0, 0,
                0, 1, 0,
                0, 0, 1).invert(null);

        PixelTransformHomography_F32 fromHomography = new PixelTransformHomography_F32();
        ImageDistort<Planar<GrayF32>, Planar<GrayF32>> allInside =
                DistortSupport.createDistortPL(GrayF32.class,
                        fromHomography, FactoryInterpolation.bilinearPixelS(GrayF32.class, BorderType.ZERO), false);
        // With render-all off, only mosaic pixels that land inside the source are written. Drawing
        // the second image therefore does not wipe out the first with border zeros.
        allInside.setRenderAll(false);

        fromHomography.set(fromWorkToA);
        allInside.apply(colorImg1, work);
        AppLogger.logDebug("fromWorkToA %s",fromWorkToA.toString());
        // overlap equals the first image's width, so the translation below shifts by 0 pixels and
        // fromWorkToB comes down to the given homography alone.
        int overlap = colorImg1.width;
        Homography2D_F64 fromBtoA=homography;;

        // A mosaic pixel is first shifted by the inverted translation and then sent through the
        // homography. For example, mosaic pixel (700,100) is sampled from the point in the second
        // image where the homography sends (700,100).
        Homography2D_F64 fromWorkToB = new Homography2D_F64(
                1,0,colorImg1.width-overlap,
                0,1,0,
                0,0,1).invert(null).concat(fromBtoA, null);


        fromHomography.set(fromWorkToB);
        // The second image is drawn after the first, so wherever both have content its pixels win.
        allInside.apply(colorImg2, work);
        AppLogger.logDebug("fromAtoB %s",fromBtoA.toString());
        AppLogger.logDebug("fromWorkToB %s",fromWorkToB.toString());

        Bitmap output = Bitmap.createBitmap(work.width, work.height, Bitmap.Config.ARGB_8888);
        ConvertBitmap.planarToBitmap(work, output, null);

        // The inverse takes pixels of the second image into mosaic coordinates, which is where its
        // four corners land.
        Homography2D_F64 fromBToWork = fromWorkToB.invert(null);
        // corners of the second image in mosaic space
        Point2D_I32 p0=new Point2D_I32(0,0), p1 = new Point2D_I32(colorImg2.width,0),
                p2 = new Point2D_I32(colorImg2.width, colorImg2.height), p3 = new Point2D_I32(0, colorImg2.height);
        Point2D_I32 r0 = transformPoint(p0.x, p0.y, fromBToWork);
        Point2D_I32 r1 = transformPoint(p1.x, p1.y, fromBToWork);
        Point2D_I32 r2 = transformPoint(p2.x, p2.y, fromBToWork);
        Point2D_I32 r3 = transformPoint(p3.x, p3.y, fromBToWork);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // x holds the lower of the two projected top corners and y the higher of the two projected
        // bottom corners.
        int x = Math.max(r0.y,r1.y);
        int y = Math.min(r2.y,r3.y);

        // The same bitmap that is saved is returned. A failed write is only printed and does not
        // stop the return.
        saveBitmap(output, out);
        return output;
    }

    /**
     * Stitches two images together. A homography is estimated from associated SURF features
     * and the second image is projected onto the first.
     *
     * @param image1 (Input) First image
     * @param image2 (Input) Second image
     */

    public static <T extends ImageGray<T>>
    Bitmap stitch(Bitmap image1, Bitmap image2, Class<T> imageType, String out) {


        T img1 = ConvertBitmap.bitmapToGray(image1, (T) null, imageType, null);
        T img2 = ConvertBitmap.bitmapToGray(image2, (T) null, imageType, null);
        // Because overlap is the full first-image width, middle1 spans the whole first image and
        // middle2 the leftmost img1.width columns of the second.
        int overlap = img1.width;

        T middle1 = img1.subimage(img1.width - overlap, 0, img1.width, img1.height);
        T middle2 = img2.subimage(0, 0, overlap, img2.height);

        // Three parts are configured here. SURF uses a fast-Hessian detector. Association is
        // greedy on a squared Euclidean score, with maximum error 2 and backward validation.
        // RANSAC runs 60 iterations with a 3-pixel inlier threshold.
        Homography2D_F64 H = estimateHomography(middle1, middle2,
                FactoryDetectDescribe.surfStable(
                        new ConfigFastHessian(1, 2, 200, 1, 9, 4, 4), null, null, imageType),
                FactoryAssociation.greedy(
                        FactoryAssociation.scoreEuclidean(BrightFeature.class, true), 2, true),
                FactoryMultiViewRobust.homographyRansac(null, new ConfigRansac(60, 3)));
        // The homography is estimated on grayscale copies, but the original colour bitmaps are the
        // ones that get warped and saved.
        return stitchWithHomography(image1,image2,H, out);
    }


    /**
     * Estimates the homography between the two images from associated point features.
     */
    public static <T extends ImageGray<T>, FD extends TupleDesc>
    Homography2D_F64 estimateHomography(T img1, T img2,
                                    DetectDescribePoint<T, FD> detDesc,
                                    AssociateDescription<FD> associate,
                                    ModelMatcher<Homography2D_F64, AssociatedPair> modelMatcher) {
        List<Point2D_F64> pts1 = new ArrayList<Point2D_F64>();
        // Each descriptor queue starts with room for 100 descriptors of the detector's type and
        // grows past that as needed.
        org.ddogleg.struct.FastQueue<FD> desc1 = UtilFeature.createQueue(detDesc, 100);
        List<Point2D_F64> pts2 = new ArrayList<Point2D_F64>();
        org.ddogleg.struct.FastQueue<FD> desc2 = UtilFeature.createQueue(detDesc, 100);


        // extract feature locations and descriptions from each image
        detectFeatures(img1, detDesc, pts1, desc1);
        // Both images go through the same detector instance, which is why detectFeatures copies
        // each result out before the second call.
        detectFeatures(img2, detDesc, pts2, desc2);


        // The first image is the source and the second the destination. Each match's src index
        // therefore points into pts1 and its dst index into pts2, in the order detectFeatures
        // added them.
        associate.setSource(desc1);
        associate.setDestination(desc2);
        associate.associate();

        org.ddogleg.struct.FastQueue<AssociatedIndex> matches = associate.getMatches();

        // Estimate the motion
        List<AssociatedPair> pairs = new ArrayList<AssociatedPair>();

        for (int i = 0; i < matches.size(); i++) {
            AssociatedIndex match = matches.get(i);

            Point2D_F64 p1 = pts1.get(match.src);
            Point2D_F64 p2 = pts2.get(match.dst);

            // false stores references to the points instead of copies; pts1 and pts2 already hold
            // copies owned by this method.
            pairs.add(new AssociatedPair(p1, p2, false));
        }

        // When RANSAC finds no model, the failure surfaces as a RuntimeException through stitch to
        // its caller.
        if (!modelMatcher.process(pairs)) {
            throw new RuntimeException("Model Matcher failed!");
        }

        // The model is copied because the matcher keeps and reuses its own model object.
        return modelMatcher.getModelParameters().copy();


    }

    /**
     * Applies the homography, including the perspective divide, then truncates toward zero, so
     * (12.7, -0.6) becomes (12, 0).
     */
    private static Point2D_I32 transformPoint(int x, int y, Homography2D_F64 fromBToWork) {
        Point2D_F64 result = new Point2D_F64();
        georegression.transform.homography.HomographyPointOps_F64.transform(fromBToWork,new Point2D_F64(x,y),result);
        return new Point2D_I32((int)result.x,(int)result.y);
    }

    /**
     * Writes a quality-100 JPEG over any existing file at the path; createNewFile does nothing if
     * the file already exists. Every failure is printed and swallowed, so the caller is never
     * told.
     */
    private static void saveBitmap(Bitmap bmp, String photoFile) {
        File photo =new File(photoFile);
        FileOutputStream fos = null;
        try {
            photo.createNewFile();
            fos = new FileOutputStream(photo);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when opening it or compress throws.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Detects features inside the image and stores their locations and descriptions.
     */
    private static <T extends ImageGray<T>, FD extends TupleDesc>
    void detectFeatures(T input,
                               DetectDescribePoint<T, FD> detDesc,
                               List<Point2D_F64> points,
                               org.ddogleg.struct.FastQueue<FD> descriptions) {
        detDesc.detect(input);

        // Only the descriptions are reset, while points is appended to, so callers pass an empty
        // list to keep the two aligned by index.
        descriptions.reset();
        for (int i = 0; i < detDesc.getNumberOfFeatures(); i++) {
            // Location and description are copied because the detector reuses its storage on the
            // next detect call.
            points.add(detDesc.getLocation(i).copy());
            descriptions.grow().setTo(detDesc.getDescription(i));
        }
    }

    /**
     * Reads stitch/1.jpg and stitch/2.jpg and writes stitch/output.jpg, all resolved through the
     * app's photo-file paths.
     */
    public Bitmap stitchAssets(WiFiConApp wiFiConApp) {
        Bitmap image1 = loadBitmap(wiFiConApp.getPhotoFile("stitch/1.jpg")), image2 = loadBitmap(wiFiConApp.getPhotoFile("stitch/2.jpg"));
        // a photo that is missing or cannot be decoded leaves nothing to stitch
        if (image1 == null || image2 == null)
            return null;
        // GrayF32 selects the floating-point grayscale image type used for feature detection.
        return stitch(image1, image2, GrayF32.class,wiFiConApp.getPhotoFile("stitch/output.jpg"));
    }

    public Bitmap loadBitmap(String fileName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds set to false makes decodeFile return the full pixel data rather than
        // only the dimensions.
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        try {
            // Returns null when the file cannot be decoded.
            bitmap = BitmapFactory.decodeFile(fileName, options);
        } catch (Exception e) {
            // After logging, the method falls through and returns null.
            AppLogger.logError(e.toString());
        }
        return bitmap;
    }

}
