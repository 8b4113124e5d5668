/*
 * The email and name of a user as a mutable value, compared by both fields and serializable with
 * standard Java serialization.
 */
package com.garravan.irt.common.model.projection;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo implements Serializable {

    private String email;

    private String name;
}
