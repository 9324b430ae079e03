/*
 * Spring Security user built from a username, a password and permission names, with each
 * permission exposed as a granted authority.
 */
package cn.solrino.oauth2.dto;

import java.io.Serial;
import java.util.Collection;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * 登录用户
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomUser implements UserDetails {

    @Serial
    private static final long serialVersionUID = 1L;

    private String username;

    private String password;

    /**
     * 用户拥有的权限
     */
    private List<String> permissions;

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Each name becomes a SimpleGrantedAuthority with the same text, so "user:list" is the
        // string that authority checks compare. Null permissions give an empty list.
        return permissions == null ? List.of() : permissions.stream().map(SimpleGrantedAuthority::new).toList();
    }
}
