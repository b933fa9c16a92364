package ru.elvavo.mobile.ui

import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.elvavo.mobile.api.ApiException
import ru.elvavo.mobile.api.SessionExpired

/** Общая канва экранов: основной поток + корутины, единые тосты и разбор ошибок. */
abstract class BaseActivity : AppCompatActivity() {

    protected val ui: Ui by lazy { Ui(this) }

    protected fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * Выполняет [work] на канале ввода-вывода и возвращает результат в основной поток.
     *
     * [onError] вернёт true, если ошибку обработал сам экран — тогда тост не показываем.
     * [SessionExpired] обрабатывается здесь же: переход на вход.
     */
    protected fun <T> io(
        work: () -> T,
        onError: ((Exception) -> Boolean)? = null,
        done: (T) -> Unit,
    ) {
        // lifecycleScope cancels the coroutine when the screen is destroyed, so done and the
        // toasts never run on a dead activity.
        lifecycleScope.launch {
            try {
                // Only work runs on the IO dispatcher; done and the error handling come back to
                // the main thread and may touch views.
                val result = withContext(Dispatchers.IO) { work() }
                done(result)
            } catch (e: SessionExpired) {
                // This clause comes before the generic one, so onError never sees SessionExpired.
                toast(e.message ?: "Войдите заново")
                toLogin()
            } catch (e: CancellationException) {
                // The screen is gone; rethrown so neither onError nor a toast runs for it.
                throw e
            } catch (e: Exception) {
                // If onError returns true, the screen has handled the error and no toast is shown.
                if (onError != null && onError(e)) return@launch
                toast(describe(e))
            }
        }
    }

    /** На экран входа, когда сессия кончилась. */
    protected fun toLogin() {
        // CLEAR_TASK with NEW_TASK drops the whole back stack, so Back cannot return to
        // screens of the ended session.
        startActivity(
            Intent(this, LoginActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        finish()
    }

    /** Понятное пользователю описание ошибки. */
    protected fun describe(e: Exception): String = when (e) {
        is ApiException -> e.message.ifBlank { "Ошибка ${e.status}: ${e.code}" }
        is IOException -> "Нет связи с сервером. Проверьте сеть и повторите."
        else -> e.message ?: e.javaClass.simpleName
    }
}
