/*
 * Extends Glide's RequestManager so that each request it starts is a GlideRequest and the default
 * options it stores are GlideOptions. The typed requests rest on as: the superclass's asBitmap,
 * asGif, asDrawable, asFile, load, downloadOnly and download methods all build their requests
 * through as. Overriding that one method therefore changes the type each of them creates, and the
 * other overrides here only narrow their declared return types with casts. setRequestOptions does
 * the matching work for defaults by converting the options it is given.
 */
package com.dortarix.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * A {@link RequestManager} whose request methods return {@link GlideRequest} and that
 * always stores its default options as {@link GlideOptions}.
 */
public class GlideRequests extends RequestManager {
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
      @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Creates the typed builder bound to this manager's glide and context. Since the inherited
   * request methods start here, returning anything but a GlideRequest would make the casts below
   * fail with ClassCastException.
   */
  @NonNull
  @CheckResult
  @Override
  public <ResourceType> GlideRequest<ResourceType> as(
      @NonNull Class<ResourceType> resourceClass) {
    return new GlideRequest<ResourceType>(glide, this, resourceClass, context);
  }
  /**
   * Merges requestOptions into the stored defaults; the method is synchronized so that concurrent
   * updates to the defaults do not interleave.
   */
  @Override
  @NonNull
  @CheckResult
  public synchronized GlideRequests applyDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    return (GlideRequests)super.applyDefaultRequestOptions(requestOptions);
  }

  /**
   * Replaces the stored defaults instead of merging them; requests built afterwards use the new
   * set.
   */
  @Override
  @NonNull
  public synchronized GlideRequests setDefaultRequestOptions(
      @NonNull RequestOptions requestOptions) {
    return (GlideRequests)super.setDefaultRequestOptions(requestOptions);
  }

  /**
   * The listener is added to each request this manager starts from then on.
   */
  @Override
  @NonNull
  public GlideRequests addDefaultRequestListener(
          @Nullable RequestListener<Object> requestListener) {
      return (GlideRequests) super.addDefaultRequestListener(requestListener);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Bitmap> asBitmap() {
    return (GlideRequest<Bitmap>)super.asBitmap();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>)super.asGif();
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>)super.asDrawable();
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable Bitmap bitmap) {
    return (GlideRequest<Drawable>)super.load(bitmap);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable Drawable drawable) {
    return (GlideRequest<Drawable>)super.load(drawable);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable String string) {
    return (GlideRequest<Drawable>)super.load(string);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable Uri uri) {
    return (GlideRequest<Drawable>)super.load(uri);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable File file) {
    return (GlideRequest<Drawable>)super.load(file);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @RawRes @DrawableRes @Nullable Integer integer) {
    return (GlideRequest<Drawable>)super.load(integer);
  }

  @Deprecated
  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable URL url) {
    return (GlideRequest<Drawable>)super.load(url);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable byte[] bytes) {
    return (GlideRequest<Drawable>)super.load(bytes);
  }

  @Override
  @NonNull
  public GlideRequest<Drawable> load( @Nullable Object object) {
    return (GlideRequest<Drawable>)super.load(object);
  }

  @Override
  @NonNull
  public GlideRequest<File> downloadOnly() {
    return (GlideRequest<File>)super.downloadOnly();
  }

  /**
   * Equivalent to downloadOnly followed by load(object), which yields the cached source file for
   * object.
   */
  @Override
  @NonNull
  public GlideRequest<File> download( @Nullable Object object) {
    return (GlideRequest<File>)super.download(object);
  }

  @Override
  @CheckResult
  @NonNull
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>)super.asFile();
  }

  /**
   * Stores toSet as it is when it is already a GlideOptions; otherwise copies it onto a new, empty
   * GlideOptions, so the stored defaults keep that type and the caller's object is not modified.
   */
  @Override
  protected void setRequestOptions(@NonNull RequestOptions toSet) {
    if (toSet instanceof GlideOptions) {
      super.setRequestOptions(toSet);
    } else {
      super.setRequestOptions(new GlideOptions().apply(toSet));
    }
  }
}
