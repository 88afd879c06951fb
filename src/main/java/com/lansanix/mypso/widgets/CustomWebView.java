/*
 * An ElementDetailsWebView that sets the inherited cssStyles header before passing a catalog model
 * to the matching superclass loader. The overrides of initData and initDataOnUiThread always use a
 * built-in stylesheet. The two-argument overloads use the caller's CSS text and fall back to the
 * built-in sheet when that text is null or empty. Each header also carries a UTF-8 meta tag and a
 * go function that jumps to an anchor by setting the page's location hash.
 */
package com.lansanix.mypso.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import dk.alririo.platforms.bmp.models.ICatalogModel;
import dk.alririo.platforms.bmp.widgets.ElementDetailsWebView;

public class CustomWebView extends ElementDetailsWebView {

    public CustomWebView(Context c) {
        super(c);
    }

    public CustomWebView(Context c, AttributeSet attrs)
    {
        super(c, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * cssStyles is set before super.initData runs, so it already holds this header during the
     * inherited loading. The built-in sheet gives sans-serif 16px black body text on a transparent
     * background, and full-width tables with grey cells, white text and an 80% first column.
     */
    @Override
    public void initData(ICatalogModel pm) {
        cssStyles = "<head>" +
                "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">" +
                "body { font-family: sans-serif; line-height: 120%; font-size: 16px; color: #000000; background-color: transparent;; margin-bottom:0px;}" +
                "div.leftmargin { left: 50px; position: absolute; }" +
                "h2 { color: #444444; font-size: 20px; margin-top: 0px; margin-bottom: 4px; display: block; }" +
                "p { margin-top:0px;" +
                "\t}" +
                "table{width:100%;margin-bottom:1.2em; margin-left:0px; position:relative;left:-2px;}" +
                "td:first-child{ width:80%; }" +
                "td{ background-color:#cccccc; padding:0.7em;color:white; }" +
                "</style>" +
                "</head>";

        super.initData(pm);
    }

    /**
     * Sets the same built-in header as initData, then hands off to the UI-thread variant in the
     * superclass.
     */
    @Override
    public void initDataOnUiThread( ICatalogModel pm ) {
        cssStyles = "<head>" +
                "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">" +
                "body { font-family: sans-serif; line-height: 120%; font-size: 16px; color: #000000; background-color: transparent;; margin-bottom:0px;}" +
                "div.leftmargin { left: 50px; position: absolute; }" +
                "h2 { color: #444444; font-size: 20px; margin-top: 0px; margin-bottom: 4px; display: block; }" +
                "p { margin-top:0px;" +
                "\t}" +
                "table{width:100%;margin-bottom:1.2em; margin-left:0px; position:relative;left:-2px;}" +
                "td:first-child{ width:80%; }" +
                "td{ background-color:#cccccc; padding:0.7em;color:white; }" +
                "</style>" +
                "</head>";

        super.initDataOnUiThread(pm);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, and either one selects the built-in sheet.
     * Otherwise the caller's CSS goes between the style tags with none of the built-in rules. For
     * example, "body{color:red}" gives a head with only that rule plus the script and meta tag.
     */
    public void initDataOnUiThread( ICatalogModel pm, String cssTextFromLocal ) {
        cssStyles = TextUtils.isEmpty(cssTextFromLocal) ? "<head>" +
                "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">" +
                "body { font-family: sans-serif; line-height: 120%; font-size: 16px; color: #000000; background-color: transparent;; margin-bottom:0px;}" +
                "div.leftmargin { left: 50px; position: absolute; }" +
                "h2 { color: #444444; font-size: 20px; margin-top: 0px; margin-bottom: 4px; display: block; }" +
                "p { margin-top:0px;" +
                "\t}" +
                "table{width:100%;margin-bottom:1.2em; margin-left:0px; position:relative;left:-2px;}" +
                "td:first-child{ width:80%; }" +
                "td{ background-color:#cccccc; padding:0.7em;color:white; }" +
                "</style>" +
                "</head>" :
                   "<head>" +
                        "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                        "<style type=\"text/css\">" +
                           cssTextFromLocal +
                        "</style>" +
                   "</head>";

        super.initDataOnUiThread(pm);
    }

    /**
     * Makes the same stylesheet choice as the UI-thread overload, but hands off to
     * super.initData(pm).
     */
    public void initData( ICatalogModel pm, String cssTextFromLocal ) {
        cssStyles = TextUtils.isEmpty(cssTextFromLocal) ? "<head>" +
                "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                "<style type=\"text/css\">" +
                "body { font-family: sans-serif; line-height: 120%; font-size: 16px; color: #000000; background-color: transparent;; margin-bottom:0px;}" +
                "div.leftmargin { left: 50px; position: absolute; }" +
                "h2 { color: #444444; font-size: 20px; margin-top: 0px; margin-bottom: 4px; display: block; }" +
                "p { margin-top:0px;" +
                "\t}" +
                "table{width:100%;margin-bottom:1.2em; margin-left:0px; position:relative;left:-2px;}" +
                "td:first-child{ width:80%; }" +
                "td{ background-color:#cccccc; padding:0.7em;color:white; }" +
                "</style>" +
                "</head>" :
                "<head>" +
                        "<script>function go(toAnchor){window.location.hash=toAnchor;}</script>" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">" +
                        "<style type=\"text/css\">" +
                        cssTextFromLocal +
                        "</style>" +
                        "</head>";

        super.initData(pm);
    }

}
