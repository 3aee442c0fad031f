// Stand-in for the AWS SDK for Android (com.amazonaws.auth): the type that S3 clients and the transfer
// manager take their credentials from. Nothing here talks to AWS.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
