/*
 * Registers the inherited online licence REST client configuration as a Spring configuration
 * class.
 */
package su.obvaza.telegram.licence.service;

import org.springframework.context.annotation.Configuration;

import su.obvaza.licence.online.rest.OnlineLicenceRestClientConfiguration;

@Configuration
public class LicenceConfig extends OnlineLicenceRestClientConfiguration {}
