package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.StratusRequest;

/**
 * Object representation of the parameters to delete the common cors configuration from specific dataspace
 */
public class DeleteCommonCorsParams extends StratusRequest {

	private final String dataspaceId;
	
	/**
	 * Only build() calls this, so dataspaceId is always non-empty here.
	 */
	private DeleteCommonCorsParams(BuilderImpl builder) {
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
	
	public interface Builder extends StratusRequest.Builder {

		/**
		 *
		 * @param dataspaceId of the dataspace
		 * @return builder instance for subsequent use
		 */
		Builder dataspaceId(String dataspaceId);

		/**
		 * Validates all parameters to be set and creates an instance of DeleteCommonCorsParams containing
		 * the validated and set parameter values.
		 *
		 * @return instance of DeleteCommonCorsParams with parameters set
		 */
		@Override
		DeleteCommonCorsParams build();
	}

	/**
	 * Implementation of {@link Builder}.
	 */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private String dataspaceId;

		private BuilderImpl() {
		}

		/**
		 * Copies a built model so it can be changed and rebuilt; build() checks it again.
		 */
		BuilderImpl(DeleteCommonCorsParams model) {
			super(model);
			dataspaceId = model.dataspaceId;
		}

		@Override
		public Builder dataspaceId(String dataspaceId) {
			this.dataspaceId = dataspaceId;
			return this;
		}

		@Override
		public DeleteCommonCorsParams build() {
			// Only null and "" are rejected; a whitespace-only id passes.
			if (dataspaceId == null || dataspaceId.isEmpty()) {
				throw new IllegalArgumentException("'dataspaceId' is mandatory for deleting common cors");
			}

			return new DeleteCommonCorsParams(this);
		}
	}
}
