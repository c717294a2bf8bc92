/*
 * Turns exceptions thrown by the WebFlux controllers into 400 Bad Request responses with a JSON
 * body. Input, encryption and argument errors, and the project's own ConstraintViolation, become
 * an ErrorMessage carrying a key such as error.encryption and the message of the deepest cause.
 * Binding and bean-validation failures become an ErrorMessageValidation with one entry per
 * rejected field. Most handlers record the request as method plus path, for example "PUT
 * /template". Lowest precedence means any other advice with a higher order is consulted first.
 */
package com.brarilix.planner.controllers;

import static com.google.common.collect.Iterables.getLast;
import static org.springframework.core.NestedExceptionUtils.getMostSpecificCause;
import static org.springframework.http.HttpStatus.BAD_REQUEST;

import com.codingrodent.jackson.crypto.EncryptionException;
import com.brarilix.planner.controllers.model.ErrorMessage;
import com.brarilix.planner.controllers.model.ErrorMessageValidation;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.bind.support.WebExchangeBindException;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

@RestControllerAdvice
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE)
public class ControllerExceptionHandler
{
	/**
	 * WebExchangeBindException is a subtype of ServerWebInputException, but Spring chooses the
	 * handler declared for the closest exception type, so bind errors go to the next method and
	 * only other input errors reach this one.
	 */
	@ExceptionHandler(value = ServerWebInputException.class)
	public ResponseEntity<Object> handleHttpMessageNotReadable( //
			final ServerWebInputException ex, //
			final ServerWebExchange exchange)
	{
		// Only this handler logs. It also reports the path without the HTTP method and uses the
		// key error.internal.
		log.error("Request failed", ex);
		return ResponseEntity.badRequest().body(new ErrorMessage("error.internal",
				BAD_REQUEST.value(),
				getMostSpecificCause(ex).getMessage(), BAD_REQUEST,
				exchange.getRequest().getPath().value()));
	}

	@ExceptionHandler(value = WebExchangeBindException.class)
	public ResponseEntity<Object> handleHttpMessageNotReadable( //
			final WebExchangeBindException ex, //
			final ServerWebExchange exchange)
	{
		String objectName = ex.getBindingResult().getObjectName();
		ServerHttpRequest request = exchange.getRequest();
		String method = request.getMethod().name();
		// The key is built from the bound object's name, e.g. error.validation.templateDto for a
		// TemplateDto request body; the first argument is left empty.
		ErrorMessageValidation error = new ErrorMessageValidation("",
				BAD_REQUEST.value(), "error.validation." + objectName,
				BAD_REQUEST, String.join(" ", method, request.getPath().value()));
		// Only field errors are copied, so global object errors in the binding result do not
		// appear in the response.
		List<FieldError> fieldErrors = ex.getFieldErrors();
		for (FieldError fieldError : fieldErrors)
		{
			error.addFieldError(fieldError.getRejectedValue(),
					fieldError.getObjectName(), fieldError.getField(),
					fieldError.getDefaultMessage(), fieldError.getCode());
		}
		return ResponseEntity.badRequest().body(error);
	}

	@ExceptionHandler(value = MethodArgumentNotValidException.class)
	public ResponseEntity<Object> handleMethodArgumentNotValid(
			final MethodArgumentNotValidException ex,
			final ServerWebExchange exchange)
	{
		String objectName = ex.getBindingResult().getObjectName();
		ServerHttpRequest request = exchange.getRequest();
		String method = request.getMethod().name();
		// Builds the same body as the WebExchangeBindException handler above.
		ErrorMessageValidation error = new ErrorMessageValidation("",
				BAD_REQUEST.value(), "error.validation." + objectName,
				BAD_REQUEST, String.join(" ", method, request.getPath().value()));
		List<FieldError> fieldErrors = ex.getFieldErrors();
		for (FieldError fieldError : fieldErrors)
		{
			error.addFieldError(fieldError.getRejectedValue(),
					fieldError.getObjectName(), fieldError.getField(),
					fieldError.getDefaultMessage(), fieldError.getCode());
		}
		return ResponseEntity.badRequest().body(error);
	}

	@ExceptionHandler(value = ConstraintViolationException.class)
	public ResponseEntity<Object> handleConstrainViolationException(
			final ConstraintViolationException ex,
			final ServerWebExchange exchange, final HandlerMethod handlerMethod)
	{
		ServerHttpRequest request = exchange.getRequest();
		// A ConstraintViolationException carries no binding result, so the key uses the
		// controller's class name instead, e.g. error.validation.ProductController.
		String name = handlerMethod.getBeanType().getSimpleName();
		String method = request.getMethod().name();
		var error = new ErrorMessageValidation("", BAD_REQUEST.value(),
				"error.validation." + name, BAD_REQUEST,
				String.join(" ", method, request.getPath().value()));
		Set<ConstraintViolation<?>> constraintViolations = ex
				.getConstraintViolations();
		for (ConstraintViolation<?> cv : constraintViolations)
		{
			// Each violation is reported under the leaf bean's class name and the last node of its
			// property path; for the path getTemplateById.id the field is id. The message template
			// is passed in the slot where the other handlers pass the field-error code.
			error.addFieldError(cv.getInvalidValue(),
					cv.getLeafBean().getClass().getSimpleName(),
					getLast(cv.getPropertyPath()).toString(), cv.getMessage(),
					cv.getMessageTemplate());
		}
		return ResponseEntity.badRequest().body(error);
	}

	@ExceptionHandler(value = com.brarilix.planner.controllers.model.ConstraintViolation.class)
	public ResponseEntity<Object> handleConstraintViolation(
			final com.brarilix.planner.controllers.model.ConstraintViolation ex, final ServerWebExchange exchange,
			final HandlerMethod handlerMethod)
	{
		ServerHttpRequest request = exchange.getRequest();
		String method = request.getMethod().name();
		// The key, the rejected value and the bean come from the exception itself, so the code
		// that throws it chooses the error key.
		return ResponseEntity.badRequest()
				.body(new ErrorMessage(ex.getKey(), BAD_REQUEST.value(),
						getMostSpecificCause(ex).getMessage(), BAD_REQUEST,
						String.join(" ", method, request.getPath().value()),
						ex.getValue(), ex.getBean()));
	}

	@ExceptionHandler(value = EncryptionException.class)
	public ResponseEntity<Object> handleEncrpytionException(
			final EncryptionException ex, ServerWebExchange exchange)
	{
		ServerHttpRequest request = exchange.getRequest();
		String method = request.getMethod().name();
		// getMostSpecificCause returns the innermost cause, or the exception itself when it has
		// none, so the message shown is that of the root failure.
		return ResponseEntity.badRequest()
				.body(new ErrorMessage("error.encryption",
						BAD_REQUEST.value(),
						getMostSpecificCause(ex).getMessage(), BAD_REQUEST,
						String.join(" ", method, request.getPath().value())));
	}

	@ExceptionHandler(IllegalArgumentException.class)
	public ResponseEntity<Object> handleIllegalArgument(
			final IllegalArgumentException ex, final ServerWebExchange exchange)
	{
		ServerHttpRequest request = exchange.getRequest();
		String method = request.getMethod().name();
		// Any IllegalArgumentException that escapes a controller, including one thrown inside a
		// service, ends up here as error.argument.
		return ResponseEntity.badRequest()
				.body(new ErrorMessage("error.argument", BAD_REQUEST.value(),
						getMostSpecificCause(ex).getMessage(), BAD_REQUEST,
						String.join(" ", method, request.getPath().value())));
	}
}
