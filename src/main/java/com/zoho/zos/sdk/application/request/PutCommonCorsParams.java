package com.zoho.zos.sdk.application.request;

import com.zoho.zos.sdk.application.StratusRequest;
import com.zoho.zos.sdk.application.pojo.cors.CORSConfiguration;
import com.zoho.zos.sdk.application.pojo.cors.CorsRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Object representation of the parameters to configure a cors configuration to specific dataspace
 */
public class PutCommonCorsParams extends StratusRequest {

	private final String dataspaceId;
	private final CORSConfiguration corsConfiguration;

	/**
	 * Only build() calls this, so dataspaceId is non-empty and at least one rule was added.
	 */
	private PutCommonCorsParams(BuilderImpl builder) {
		super(builder);
		this.corsConfiguration = new CORSConfiguration(builder.corsRules);
		this.dataspaceId = builder.dataspaceId;
	}

	public CORSConfiguration getCorsConfiguration() {
		return corsConfiguration;
	}

	public String getDataspaceId() {
		return dataspaceId;
	}

	public List<CorsRule> getCorsRules() { return corsConfiguration.corsRules(); }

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
		 * @param dataspaceId representing the dataspace id
		 * @return builder instance for subsequent use
		 */
		Builder dataspaceId(String dataspaceId);

		/**
		 *
		 * @param corsRule representing the corsRules
		 * @return builder instance for subsequent use
		 */
		Builder addRule(CorsRule corsRule);

		/**
		 * Validates all parameters to be set and creates an instance of PutCommonCorsParams containing
		 * the validated and set parameter values.
		 *
		 * @return instance of PutCommonCorsParams with parameters set
		 */
		@Override
		PutCommonCorsParams build();
	}

	/**
	 * Implementation of {@link Builder}.
	 */
	public static final class BuilderImpl extends StratusRequest.BuilderImpl implements Builder {

		private List<CorsRule> corsRules = new ArrayList<>();
		private String dataspaceId;

		private BuilderImpl() {
		}

		BuilderImpl(PutCommonCorsParams model) {
			super(model);
			// Starts from a copy of the model's rule list, so later addRule calls leave the model
			// unchanged.
			corsRules = new ArrayList<>(model.getCorsRules());
			dataspaceId = model.dataspaceId;
		}

		@Override
		public Builder dataspaceId(String dataspaceId) {
			this.dataspaceId = dataspaceId;
			return this;
		}

		@Override
		public Builder addRule(CorsRule corsRule) {
			// No null check: a null rule is added and counts toward the non-empty check.
			corsRules.add(corsRule);
			return this;
		}

		@Override
		public PutCommonCorsParams build() {

			// Only null and "" are rejected; a whitespace-only id passes.
			if (dataspaceId == null || dataspaceId.isEmpty()) {
				throw new IllegalArgumentException("'dataspaceId' is mandatory for configuring common cors");
			}

			// At least one rule is required; the check runs only here, not in addRule.
			if (corsRules.isEmpty()) {
				throw new IllegalArgumentException("'corsRule' list is empty");
			}

			return new PutCommonCorsParams(this);
		}
	}

}
