/*
 * Form request that adds nothing to AbsHttpRequest. Its builder makes a new instance on every
 * build() without pooling, and its constructor is package-private.
 */
package com.video.http.request;

/**
 * 数据分析专用类
 *
 */

public final class VcAnalysisFormRequest extends AbsHttpRequest {

	VcAnalysisFormRequest(HttpRequestBuilder builder) {
		super(builder);
	}

	public static class RequestBuilder extends
			HttpRequestBuilder<VcAnalysisFormRequest, RequestBuilder> {

		@Override
		public VcAnalysisFormRequest build() {

			return new VcAnalysisFormRequest(this);
		}

		@Override
		protected RequestBuilder getSub() {
			return this;
		}
	}

}
