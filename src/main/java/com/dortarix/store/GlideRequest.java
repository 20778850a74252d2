/*
 * Wraps Glide's RequestBuilder so that each option, transform, listener and load call returns
 * GlideRequest instead of the base type, and a caller can chain any mix of them without losing the
 * subclass. Each override delegates to the superclass and casts its result. The cast holds because
 * the superclass returns either this builder or, once autoClone is on, a clone of it, and cloning
 * keeps the runtime class. GlideRequests.as creates instances through the four-argument
 * constructor. The copying constructor is used when a request must change its result type, as for
 * download-only requests.
 */
package com.dortarix.store;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * A {@link RequestBuilder} whose option methods return {@link GlideRequest}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
  /**
   * Copies another builder's model and options into a new builder whose result type is
   * transcodeClass; getDownloadOnlyRequest uses it to turn any builder into a File builder.
   */
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Called from GlideRequests.as; requestManager ties the request to that manager's lifecycle, so
   * the request pauses and clears along with it.
   */
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Serves the superclass's download-only paths with a File-typed copy of this builder that has
   * the shared DOWNLOAD_ONLY_OPTIONS applied. In Glide these options cache the source data on
   * disk, skip the memory cache and load at low priority.
   */
  @Override
  @NonNull
  protected GlideRequest<File> getDownloadOnlyRequest() {
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  /**
   * Scales the size the request loads at, so 0.5 on a 200 by 100 target loads a 100 by 50 image;
   * Glide rejects values outside 0 to 1 with an IllegalArgumentException.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> sizeMultiplier(
       float sizeMultiplier) {
    return (GlideRequest<TranscodeType>)super.sizeMultiplier(sizeMultiplier);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(
       boolean flag) {
    return (GlideRequest<TranscodeType>)super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> useAnimationPool(
       boolean flag) {
    return (GlideRequest<TranscodeType>)super.useAnimationPool(flag);
  }

  /**
   * With true the request fails instead of fetching from the source when neither the memory cache
   * nor the disk cache holds the resource.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(
       boolean flag) {
    return (GlideRequest<TranscodeType>)super.onlyRetrieveFromCache(flag);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> diskCacheStrategy(
       DiskCacheStrategy strategy) {
    return (GlideRequest<TranscodeType>)super.diskCacheStrategy(strategy);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> priority(
       Priority priority) {
    return (GlideRequest<TranscodeType>)super.priority(priority);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> placeholder(
       Drawable drawable) {
    return (GlideRequest<TranscodeType>)super.placeholder(drawable);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> placeholder(
      @DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>)super.placeholder(resourceId);
  }

  /**
   * Shown when the model passed to load is null; if no fallback is set, Glide uses the error
   * drawable, and then the placeholder.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> fallback(
       Drawable drawable) {
    return (GlideRequest<TranscodeType>)super.fallback(drawable);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> fallback(
      @DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>)super.fallback(resourceId);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> error(
       Drawable drawable) {
    // Shown when the load fails, and also for a null model when no fallback is set.
    return (GlideRequest<TranscodeType>)super.error(drawable);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> error(
      @DrawableRes int resourceId) {
    return (GlideRequest<TranscodeType>)super.error(resourceId);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> theme(
       Resources.Theme theme) {
    return (GlideRequest<TranscodeType>)super.theme(theme);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> skipMemoryCache(
       boolean skip) {
    return (GlideRequest<TranscodeType>)super.skipMemoryCache(skip);
  }

  /**
   * Fixes the decode size instead of measuring the target, so override(300, 200) decodes for 300
   * by 200 whatever the view's size.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> override(
       int width,
       int height) {
    return (GlideRequest<TranscodeType>)super.override(width, height);
  }

  /**
   * Square shorthand: override(150) is the same as override(150, 150).
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> override(
       int size) {
    return (GlideRequest<TranscodeType>)super.override(size);
  }

  /**
   * Adds key to the cache key, so changing the key forces a fresh load for a model whose path has
   * not changed.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> signature(
       Key key) {
    return (GlideRequest<TranscodeType>)super.signature(key);
  }

  /**
   * Sets one decoder or encoder option; the value must not be null.
   */
  @Override
@NonNull
  public <Y> GlideRequest<TranscodeType> set(
       Option<Y> option,
       @NonNull Y y) {
    return (GlideRequest<TranscodeType>)super.set(option, y);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> decode(
       Class<?> clazz) {
    return (GlideRequest<TranscodeType>)super.decode(clazz);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> encodeFormat(
       Bitmap.CompressFormat compressFormat) {
    return (GlideRequest<TranscodeType>)super.encodeFormat(compressFormat);
  }

  /**
   * Quality from 0 to 100, used when bitmaps are written in encodeFormat to the disk cache.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> encodeQuality(
       int quality) {
    return (GlideRequest<TranscodeType>)super.encodeQuality(quality);
  }

  /**
   * Selects which video frame to decode by its position in microseconds; for example, 2000000 asks
   * for the frame at two seconds.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> frame(
       long frameTimeMicros) {
    return (GlideRequest<TranscodeType>)super.frame(frameTimeMicros);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> format(
       DecodeFormat format) {
    return (GlideRequest<TranscodeType>)super.format(format);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    return (GlideRequest<TranscodeType>)super.disallowHardwareConfig();
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> downsample(
       DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>)super.downsample(strategy);
  }

  /**
   * Timeout in milliseconds for the network fetch made by Glide's default HTTP loader.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> timeout(
       int timeout) {
    return (GlideRequest<TranscodeType>)super.timeout(timeout);
  }

  /**
   * An optional transform applies only to resource types that have a matching transformation and
   * leaves other types unchanged. The required forms, such as centerCrop, make the load fail for a
   * type that cannot be transformed.
   */
  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    return (GlideRequest<TranscodeType>)super.optionalCenterCrop();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerCrop() {
    return (GlideRequest<TranscodeType>)super.centerCrop();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>)super.optionalFitCenter();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>)super.fitCenter();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>)super.optionalCenterInside();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>)super.centerInside();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>)super.optionalCircleCrop();
  }

  @Override
@NonNull
  @CheckResult
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>)super.circleCrop();
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> transform(
       Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>)super.transform(transformation);
  }

  /**
   * Combines the transformations into one, applied in order, so the output of each one feeds the
   * next.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> transform(
       Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>)super.transform(transformations);
  }

  @Override
@NonNull
  @SuppressWarnings("unchecked")
  @Deprecated
  public GlideRequest<TranscodeType> transforms(
       Transformation<Bitmap>... transformations) {
    return (GlideRequest<TranscodeType>)super.transforms(transformations);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> optionalTransform(
       Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>)super.optionalTransform(transformation);
  }

  @Override
@NonNull
  public <Y> GlideRequest<TranscodeType> optionalTransform(
       Class<Y> type,
       Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>)super.optionalTransform(type, transformation);
  }

  @Override
@NonNull
  public <Y> GlideRequest<TranscodeType> transform(
       Class<Y> type,
       Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>)super.transform(type, transformation);
  }

  /**
   * Clears every transformation set so far on this builder.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> dontTransform() {
    return (GlideRequest<TranscodeType>)super.dontTransform();
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> dontAnimate() {
    return (GlideRequest<TranscodeType>)super.dontAnimate();
  }

  /**
   * After lock, any further option change throws IllegalStateException unless autoClone is on.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> lock() {
    return (GlideRequest<TranscodeType>)super.lock();
  }

  /**
   * Locks the options and makes each later change run on a clone, so a shared base builder stays
   * unchanged; callers must keep using the returned builder.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> autoClone() {
    return (GlideRequest<TranscodeType>)super.autoClone();
  }

  /**
   * Merges requestOptions into this builder: values set in requestOptions replace the current
   * ones, and all other values are kept.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> apply(
       BaseRequestOptions<?> requestOptions) {
    return (GlideRequest<TranscodeType>)super.apply(requestOptions);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> transition(
       TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    return (GlideRequest<TranscodeType>)super.transition(transitionOptions);
  }

  /**
   * Replaces all listeners with this one, while addListener appends to the list; passing null here
   * clears the listeners.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> listener(
       RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>)super.listener(requestListener);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> addListener(
       RequestListener<TranscodeType> requestListener) {
    return (GlideRequest<TranscodeType>)super.addListener(requestListener);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> error(
       RequestBuilder<TranscodeType> builder) {
    return (GlideRequest<TranscodeType>)super.error(builder);
  }

  /**
   * Builds the error request from this builder with o as its model, so a failed load retries
   * another source under the same options.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> error(
       @Nullable Object o) {
    return (GlideRequest<TranscodeType>)super.error(o);
  }

  /**
   * Starts builder alongside the main request and shows its result until the main result arrives.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> thumbnail(
       RequestBuilder<TranscodeType> builder) {
    return (GlideRequest<TranscodeType>)super.thumbnail(builder);
  }

  /**
   * Declared final because SafeVarargs is allowed only on final, static or private methods and on
   * constructors. The builders form a chain in which each later builder is a thumbnail of the one
   * before it.
   */
  @Override
@NonNull
  @SafeVarargs
  
  public final GlideRequest<TranscodeType> thumbnail(
       RequestBuilder<TranscodeType>... builders) {
    return (GlideRequest<TranscodeType>)super.thumbnail(builders);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> thumbnail(
       @Nullable List<RequestBuilder<TranscodeType>> list) {
    return (GlideRequest<TranscodeType>)super.thumbnail(list);
  }

  @Override
@NonNull
  @Deprecated
  public GlideRequest<TranscodeType> thumbnail(
       @FloatRange(from=0.0,to=1.0) float thumbSizeMultiplier) {
    return (GlideRequest<TranscodeType>)super.thumbnail(thumbSizeMultiplier);
  }

  /**
   * Sets the model. A null model does not throw; the load ends in the fallback, error or
   * placeholder drawable.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable Object o) {
    return (GlideRequest<TranscodeType>)super.load(o);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable Bitmap bitmap) {
    return (GlideRequest<TranscodeType>)super.load(bitmap);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>)super.load(drawable);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable String s) {
    return (GlideRequest<TranscodeType>)super.load(s);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable Uri uri) {
    return (GlideRequest<TranscodeType>)super.load(uri);
  }

  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable File file) {
    return (GlideRequest<TranscodeType>)super.load(file);
  }

  /**
   * The integer is a raw or drawable resource id; Glide adds a signature based on the app version,
   * so cached copies change when the app is updated.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @RawRes @DrawableRes @Nullable Integer integer) {
    return (GlideRequest<TranscodeType>)super.load(integer);
  }

  @Override
@NonNull
  @Deprecated
  public GlideRequest<TranscodeType> load(
       @Nullable URL url) {
    return (GlideRequest<TranscodeType>)super.load(url);
  }

  /**
   * Unless the caller already set them, loading bytes turns off the disk cache and skips the
   * memory cache for this request.
   */
  @Override
@NonNull
  public GlideRequest<TranscodeType> load(
       @Nullable byte[] model) {
    return (GlideRequest<TranscodeType>)super.load(model);
  }

  /**
   * @return A clone of this request.
   * @see RequestBuilder#clone()
   */
  @CheckResult
  @Override
  public GlideRequest<TranscodeType> clone() {
    // Object.clone keeps the runtime class, so the cast holds and the copy keeps the GlideRequest
    // return types.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
