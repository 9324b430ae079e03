/*
 * Turns every controller response and every handled exception into a Result envelope and localises
 * its message. Exception handlers build a Result with a ResultCodeEnum code and a fallback
 * message; parameter errors also store field and message as message arguments. Spring passes
 * normal bodies and handler results through beforeBodyWrite, which wraps non-Result bodies as
 * success and replaces the message with the MessageSource text under the code, consuming the
 * stored arguments.
 */
package com.fenvitor.infra.conf;

import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.exception.InvalidParameterException;
import com.fenvitor.infra.exception.NoPermissionException;
import com.fenvitor.infra.exception.RateLimiterException;
import com.fenvitor.infra.exception.UnauthorizedException;
import com.fenvitor.infra.model.Result;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

/**
 * 全局异常处理类，统一处理系统异常和业务异常并做统一响应格式包装
 *
 * @Order 设置优先级最高
 */
@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice
public class GlobalControllerAdvice implements ResponseBodyAdvice<Object> {

	private static final Logger log = LoggerFactory.getLogger(GlobalControllerAdvice.class);
	/**
	 * Handlers whose method signature contains any of these substrings are skipped by supports, so
	 * their bodies are written unchanged.
	 */
	private static final List<String> PACKAGE_WHITE_LIST = Arrays.asList(
			"springfox.documentation",
			"actuate.endpoint.web.servlet",
			"org.springdoc");


	/**
	 * Lookups use the current locale from LocaleContextHolder, as MessageSourceAccessor does when
	 * given no default locale.
	 */
	private MessageSourceAccessor messageSourceAccessor;

	public GlobalControllerAdvice(MessageSource messageSource) {
		this.messageSourceAccessor = new MessageSourceAccessor(messageSource);
	}

	/**
	 * Matches on the method's toString, which includes the declaring class's full name; e.g. a
	 * method of a class under org.springdoc returns false.
	 */
	@Override
	public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
		String executable = returnType.getExecutable().toString();
		for (String p : PACKAGE_WHITE_LIST) {
			if (executable.contains(p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Object beforeBodyWrite(Object body, MethodParameter returnType, MediaType selectedContentType,
								  Class<? extends HttpMessageConverter<?>> selectedConverterType, ServerHttpRequest request,
								  ServerHttpResponse response) {
		Result result;
		// Only a declared return type named exactly Result is kept; any other type, including
		// Object, is wrapped with the SUCCESS code and the body as data. The handlers below
		// declare Result, so their error codes survive.
		String typeName = returnType.getGenericParameterType().getTypeName();
		if (Result.class.getName().equals(typeName)) {
			result = (Result) body;
		}
		else {
			result = Result.builder()
					.code(ResultCodeEnum.SUCCESS.getCode())
					.message(ResultCodeEnum.SUCCESS.getMessage())
					.data(body)
					.build();
		}
		// The code is the message key; getMessage returns the localised text, or the current
		// message as fallback.
		result.setMessage(getMessage(result.getCode().toString(), result.getMessage()));
		return result;
	}

	/**
	 * 根据controller层定义的异常码转换成国际化消息并从messageArgsHolder取出方法参数维护到i18n消息占位符{}中
	 * @param code 异常码
	 * @param defaultMessage 默认兜底消息
	 * @return 返回
	 */
	private String getMessage(String code, String defaultMessage) {
		// 可能直接导出excel，excel第一列提示消息生成方式特殊处理
		if (Objects.equals(code, ResultCodeEnum.DIRECT_EXPORT_MESSAGE.getCode().toString())) {
			// Direct-export results keep their message untouched, and the stored args are neither
			// read nor cleared.
			return defaultMessage;
		}
		String message;
		try {
			// Args are the field and message pair stored by invalidParameterResult when a
			// parameter error produced this result.
			Object[] args = MessageArgsHolder.getMessageArgs();
			message = messageSourceAccessor.getMessage(code, args);
		}catch (NoSuchMessageException e) {
			log.warn("未支持国际化消息的异常码 {}", code);
			message = defaultMessage;
		}finally {
			// Removed in finally so stored args serve one message only, even if the lookup throws.
			MessageArgsHolder.remove();
		}
		return message;
	}

	/**
	 * Every handler answers HTTP 200; failure shows only in the Result code. Only the first field
	 * error is reported.
	 */
	@ExceptionHandler(MethodArgumentNotValidException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result methodArgumentNotValidException(MethodArgumentNotValidException ex) {
		String field = ex.getFieldError().getField();
		String message = ex.getFieldError().getDefaultMessage();
		return invalidParameterResult(field, message);
	}

	@ExceptionHandler(BindException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result bindException(BindException ex) {
		String field = ex.getFieldError().getField();
		String message = ex.getFieldError().getDefaultMessage();
		return invalidParameterResult(field, message);
	}

	@ExceptionHandler(InvalidParameterException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result invalidParameterException(InvalidParameterException ex) {
		String field = ex.getField();
		String message = ex.getMessage();
		// 异常码
		if (message.startsWith("E")) {
			// A message starting with E is a code: it is translated now, then still reported as an
			// invalid parameter whose template wraps the translated text.
			message = getMessage(message, message);
		}
		// 需要导出excel消息
		else if (message.startsWith("DE")) {
			// DE codes are translated too but returned under DIRECT_EXPORT_MESSAGE, so
			// beforeBodyWrite leaves the text as it is.
			message = getMessage(message, message);
			return Result.builder()
					.code(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.getCode())
					.message(message)
					.build();
		}
		return invalidParameterResult(field, message);
	}

	@ExceptionHandler(HttpMessageNotReadableException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result httpMessageNotReadableException(HttpMessageNotReadableException ex) {
		// The cause's class name serves as the field when the body is not a JSON mapping failure,
		// and "$" (the whole body) when there is no cause, as with a missing body.
		String field = ex.getCause() == null ? "$" : ex.getCause().getClass().toString();
		String message = ex.getMessage();
		if (ex.getCause() instanceof JsonMappingException) {
			JsonMappingException e = (JsonMappingException) ex.getCause();
			// For a JSON mapping failure the field becomes the JSON path and the message drops
			// Jackson's appended location details.
			field = field(e.getPath());
			message = e.getOriginalMessage();
		}
		return invalidParameterResult(field, message);
	}

	/**
	 * Builds a path from Jackson's references: named fields become .name, array positions [i];
	 * e.g. items, 2, name give $.items[2].name. References with neither are skipped.
	 */
	String field(List<JsonMappingException.Reference> references) {
		StringBuilder buffer = new StringBuilder("$");
		for (JsonMappingException.Reference reference : references) {
			if (reference.getFieldName() != null) {
				buffer.append(".").append(reference.getFieldName());
			} else if (reference.getIndex() != -1) {
				buffer.append("[").append(reference.getIndex()).append("]");
			}
		}
		return buffer.toString();
	}

	/**
	 * Formats the fallback text from the INVALID_PARAMETER template and stores field and message
	 * as args, so beforeBodyWrite fills the same values into the localised text for that code.
	 */
	private Result invalidParameterResult(String field, String message) {
		// field和message值维护到messageArgsHolder里,便于后面做国际化
		MessageArgsHolder.setMessageArgs(new Object[]{field, message});
		return Result.builder()
				.code(ResultCodeEnum.INVALID_PARAMETER.getCode())
				.message(String.format(ResultCodeEnum.INVALID_PARAMETER.getMessage(), field, message))
				.build();
	}

	/**
	 * Rate limit, unauthorised and no-permission results carry only their enum code and default
	 * message, localised later by code.
	 */
	@ExceptionHandler(RateLimiterException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result exception(RateLimiterException ex) {
		 return Result.builder()
				 .code(ResultCodeEnum.RATE_LIMITER.getCode())
				 .message(ResultCodeEnum.RATE_LIMITER.getMessage())
				 .build();
	}

	@ExceptionHandler(UnauthorizedException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result exception(UnauthorizedException ex) {
		return Result.builder()
				.code(ResultCodeEnum.UNAUTHORIZED.getCode())
				.message(ResultCodeEnum.UNAUTHORIZED.getMessage())
				.build();
	}

	@ExceptionHandler(NoPermissionException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result exception(NoPermissionException ex) {
		return Result.builder()
				.code(ResultCodeEnum.NO_PERMISSION.getCode())
				.message(ResultCodeEnum.NO_PERMISSION.getMessage())
				.build();
	}

	/**
	 * The code comes from the exception's enum, while message and data come from the exception
	 * itself.
	 */
	@ExceptionHandler(BusinessException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result exception(BusinessException ex) {
		return Result.builder()
				.code(ex.getCodeEnum().getCode())
				.message(ex.getMessage())
				.data(ex.getData())
				.build();
	}


	/**
	 * The exception's own message is the fallback when its code has no localised text.
	 */
	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result httpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
		return Result.builder()
				.code(ResultCodeEnum.METHOD_NOT_SUPPORTED.getCode())
				.message(ex.getMessage())
				.build();
	}

	@ExceptionHandler(HttpMediaTypeNotSupportedException.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result httpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException ex) {
		return Result.builder()
				.code(ResultCodeEnum.MEDIA_TYPE_NOT_SUPPORTED.getCode())
				.message(ex.getMessage())
				.build();
	}

	/**
	 * Catch-all for exceptions no more specific handler here matches: logs the stack trace and
	 * returns the EXCEPTION code with the exception message.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseStatus(code = HttpStatus.OK)
	public Result exception(Exception ex) {
		log.error("服务器内部异常", ex);
		return Result.builder()
				.code(ResultCodeEnum.EXCEPTION.getCode())
				.message(ex.getMessage())
				.build();
	}

}
