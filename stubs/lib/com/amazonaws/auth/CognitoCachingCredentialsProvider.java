// Stand-in for the AWS SDK for Android (com.amazonaws.auth): Cognito credentials for an identity pool.
// It only keeps the pool id and region; no identity is fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {

	private final String identityPoolId;
	private final Regions region;

	public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
		this.identityPoolId = identityPoolId;
		this.region = region;
	}

	public String getIdentityPoolId() {
		return identityPoolId;
	}

	public Regions getRegion() {
		return region;
	}
}
