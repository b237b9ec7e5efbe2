package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.StratusRequest;

/**
 * Object representation of the parameters to fetch the common cors configuration from specific dataspace
 */
public class GetCommonCorsParams extends StratusRequest{

	private final String dataspaceId;
	
	/**
	 * Only build() calls this, so dataspaceId is always non-empty here.
	 */
	private GetCommonCorsParams(BuilderImpl builder) {
		super(builder);
		this.dataspaceId = builder.dataspaceId;
	}
	
	public String getDataspaceId() {
		return dataspaceId;
	}

	@Override
	public Builder toBuilder() {
		return new BuilderImpl(this);
	}

	public static Builder builder() {
		return new BuilderImpl();
	}

	public interface Builder extends StratusRequest.Builder{

		/**
		 *
		 * @param dataspaceId of the dataspace
		 * @return builder instance for subsequent use
		 */
		Builder dataspaceId(String dataspaceId);

		/**
		 * Validates all parameters to be set and creates an instance of GetCommonCorsParams containing
		 * the validated and set parameter values.
		 *
		 * @return instance of GetCommonCorsParams with parameters set
		 */
		@Override
		GetCommonCorsParams build();
	}

	/**
	 * BuilderImpl implementation of {@link Builder}.
	 */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String dataspaceId;

		private BuilderImpl() {
		}

		/**
		 * Copies a built model so it can be changed and rebuilt; build() checks it again.
		 */
		BuilderImpl(GetCommonCorsParams model) {
			super(model);
			dataspaceId = model.dataspaceId;
		}

		@Override
		public Builder dataspaceId(String dataspaceId) {
			this.dataspaceId = dataspaceId;
			return this;
		}

		@Override
		public GetCommonCorsParams build() {
			// Only null and "" are rejected; a whitespace-only id passes.
			if (dataspaceId == null || dataspaceId.isEmpty()) {
				throw new IllegalArgumentException("'dataspaceId' is mandatory for fetching common cors");
			}
			return new GetCommonCorsParams(this);
		}
	}
}
