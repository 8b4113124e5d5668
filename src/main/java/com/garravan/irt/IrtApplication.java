/*
 * Starts the Spring Boot application with asynchronous method execution turned on, so methods
 * marked async run on a separate executor.
 */
package com.garravan.irt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@EnableAsync
@SpringBootApplication
public class IrtApplication {

    public static void main(String[] args) {
        SpringApplication.run(IrtApplication.class, args);
    }
}
