package com.midavel.android.navigation;

import com.midavel.android.app.tabs.PageModel;
import com.midavel.android.web.WebViewPage;
import com.googlecode.totallylazy.Option;

import org.json.JSONObject;

/**
 * Applies the settings a page is opened with (title, title bar, modal and style flags, text panel,
 * page data) to a page before it is added to a navigator.
 */
public class JsonPageSettings {

	public static void apply(Page page, JSONObject settings) {
		apply(page, new PageModel(settings));
	}

	/**
	 * Flags are only switched on here, so a page the caller already made modal or modern-styled
	 * keeps that when its settings say nothing about it.
	 */
	public static void apply(Page page, PageModel model) {
		if (model.modal) {
			page.setIsModal(true);
		}
		if (model.bx24ModernStyle) {
			page.setUsingBx24ModernStyle(true);
		}
		// Unlike the flags, this is always overwritten, whatever the settings carry.
		page.setNativeInputParams(model.textPanelParams);

		if (!model.title.isEmpty()) {
			page.setTitle(model.title);
			page.showTitle();
		}

		PageModel.PageTitleParams titleParams = model.titleParams;
		if (titleParams != null) {
			// Applied after model.title, so the title params' text wins when both are set.
			if (!titleParams.text.isEmpty()) {
				page.setTitle(titleParams.text);
				page.showTitle();
			}
			if (!titleParams.detailText.isEmpty()) {
				page.setDescription(titleParams.detailText);
			}
			if (!titleParams.imageUrl.isEmpty() || titleParams.useLetterImage) {
				page.setIcon(titleParams);
			}
		}

		if (page instanceof WebViewPage) {
			WebViewPage webPage = (WebViewPage) page;
			// Always overwritten from the settings.
			webPage.setIsUnique(model.unique);
			if (!model.data.isEmpty()) {
				webPage.getFragment().setData(model.data);
			}
			if (titleParams != null && !titleParams.callback.isEmpty()) {
				final String callback = titleParams.callback;
				// The callback runs in this page's web fragment with a null argument. Only web
				// pages get a title click listener here.
				page.setTitleOnClickListener(Option.<Runnable>some(() -> webPage.getFragment().executeCallback(callback, null)));
			}
		}
	}
}
