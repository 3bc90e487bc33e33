/*
 * A GET on /api/v1/healthCheck returns the text OK with status 200; unlike the routes built on
 * MyAbstractController, it uses no service and checks no credentials.
 */
package net.telvito.examples.users3.web;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Answers 200 to anyone, once the service is up.
 */
@RestController
public final class HealthCheckController {

	@GetMapping(value = "/api/v1/healthCheck")
	public ResponseEntity<String> healthCheck() {

		return ResponseEntity.ok("OK");
	}
}
